// Stand-in for Cloud Firestore's settings (no served package).
package com.google.firebase.firestore

class FirebaseFirestoreSettings private constructor(val isPersistenceEnabled: Boolean) {
    class Builder {
        private var persistenceEnabled = true

        fun setPersistenceEnabled(enabled: Boolean) = apply { persistenceEnabled = enabled }
        fun build() = FirebaseFirestoreSettings(persistenceEnabled)
    }
}
