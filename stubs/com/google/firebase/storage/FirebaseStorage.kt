// Stand-in for Cloud Storage for Firebase (no served package): one instance per Firebase app, which
// keeps the emulator address it was pointed at. Files are kept in a folder on this machine: the
// path in the system property "storage.standin.dir", else "storage-standin" in the temp folder.
package com.google.firebase.storage

import com.google.firebase.FirebaseApp
import java.io.File

class FirebaseStorage private constructor() {
    var emulatorHost: String? = null
        private set
    var emulatorPort = 0
        private set

    /** The root of the stored files. */
    val reference: StorageReference
        get() = StorageReference(rootFolder(), "")

    fun useEmulator(host: String, port: Int) {
        emulatorHost = host
        emulatorPort = port
    }

    companion object {
        @JvmStatic
        fun rootFolder() = File(System.getProperty("storage.standin.dir")
            ?: File(System.getProperty("java.io.tmpdir"), "storage-standin").path)

        private val instances = mutableMapOf<String, FirebaseStorage>()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instances.getOrPut(FirebaseApp.DEFAULT_APP_NAME) { FirebaseStorage() }

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseStorage = instances.getOrPut(app.name) { FirebaseStorage() }
    }
}
