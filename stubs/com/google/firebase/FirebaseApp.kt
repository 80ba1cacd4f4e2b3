// Stand-in for Firebase core (no served package): an app is a name and its options, kept by name.
// Initializing a name again replaces it (a test process starts the application more than once).
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val name: String, val options: FirebaseOptions) {
    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"
        private val apps = mutableMapOf<String, FirebaseApp>()

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp =
            FirebaseApp(name, options).also { apps[name] = it }
    }
}
