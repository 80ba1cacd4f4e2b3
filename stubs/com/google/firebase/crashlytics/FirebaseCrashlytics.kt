// Stand-in for Firebase Crashlytics (no served package): keeps the log, custom keys and recorded
// exceptions in memory instead of sending them to the crash-report service.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val logs = mutableListOf<String>()
    val customKeys = mutableMapOf<String, Any>()
    val recordedExceptions = mutableListOf<Throwable>()
    var currentUserId = ""
        private set

    fun log(message: String) { logs += message }

    fun setCustomKey(key: String, value: Any) { customKeys[key] = value }

    fun recordException(throwable: Throwable) { recordedExceptions += throwable }

    fun setUserId(id: String) { currentUserId = id }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
