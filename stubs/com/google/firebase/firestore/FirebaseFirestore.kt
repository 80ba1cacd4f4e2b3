// Stand-in for Cloud Firestore (no served package): one instance per Firebase app, which keeps its
// settings and the emulator address it was pointed at. Nothing is stored or sent.
package com.google.firebase.firestore

import com.google.firebase.FirebaseApp

class FirebaseFirestore private constructor() {
    var firestoreSettings = FirebaseFirestoreSettings.Builder().build()
    var emulatorHost: String? = null
        private set
    var emulatorPort = 0
        private set

    fun useEmulator(host: String, port: Int) {
        emulatorHost = host
        emulatorPort = port
    }

    companion object {
        private val instances = mutableMapOf<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instances.getOrPut(FirebaseApp.DEFAULT_APP_NAME) { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFirestore = instances.getOrPut(app.name) { FirebaseFirestore() }
    }
}
