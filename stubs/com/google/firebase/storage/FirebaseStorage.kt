// Stand-in for Cloud Storage for Firebase (no served package): one instance per Firebase app, which
// keeps the emulator address it was pointed at. Nothing is stored or sent.
package com.google.firebase.storage

import com.google.firebase.FirebaseApp

class FirebaseStorage private constructor() {
    var emulatorHost: String? = null
        private set
    var emulatorPort = 0
        private set

    fun useEmulator(host: String, port: Int) {
        emulatorHost = host
        emulatorPort = port
    }

    companion object {
        private val instances = mutableMapOf<String, FirebaseStorage>()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instances.getOrPut(FirebaseApp.DEFAULT_APP_NAME) { FirebaseStorage() }

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseStorage = instances.getOrPut(app.name) { FirebaseStorage() }
    }
}
