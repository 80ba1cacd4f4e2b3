// Stand-in for Firebase Authentication (no served package): one instance per Firebase app, which
// keeps the emulator address it was pointed at. No one is signed in.
package com.google.firebase.auth

import com.google.firebase.FirebaseApp

class FirebaseAuth private constructor() {
    var emulatorHost: String? = null
        private set
    var emulatorPort = 0
        private set

    fun useEmulator(host: String, port: Int) {
        emulatorHost = host
        emulatorPort = port
    }

    companion object {
        private val instances = mutableMapOf<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instances.getOrPut(FirebaseApp.DEFAULT_APP_NAME) { FirebaseAuth() }

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = instances.getOrPut(app.name) { FirebaseAuth() }
    }
}
