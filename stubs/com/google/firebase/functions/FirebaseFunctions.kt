// Stand-in for Cloud Functions for Firebase (no served package) and the app's back end behind it.
// A call whose work is plain is answered here from its input; every other call, the licence and
// purchase calls among them, fails as it does when the server cannot be reached.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class HttpsCallableResult(val data: Any?)

class FirebaseFunctionsException(message: String, val code: Code) : Exception(message) {
    enum class Code { UNAVAILABLE }
}

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(): Task<HttpsCallableResult> = call(null)

    fun call(data: Any?): Task<HttpsCallableResult> {
        val handler = handlers[name]
            ?: return Tasks.forException(FirebaseFunctionsException("UNAVAILABLE", FirebaseFunctionsException.Code.UNAVAILABLE))
        return Tasks.forResult(HttpsCallableResult(handler(data)))
    }
}

/** Largest project package, in bytes, that a user without membership may download. */
private const val FREE_USER_MAX_DOWNLOAD_SIZE = 50_000_000

private val handlers: Map<String, (Any?) -> Any?> = mapOf(
    // Takes no input: the answer is the back end's own limit.
    "getProjectPackageFreeUserMaxDownloadSize" to { _ -> FREE_USER_MAX_DOWNLOAD_SIZE }
)

class FirebaseFunctions private constructor() {
    var emulatorHost: String? = null
        private set
    var emulatorPort = 0
        private set

    fun useEmulator(host: String, port: Int) {
        emulatorHost = host
        emulatorPort = port
    }

    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instances = mutableMapOf<String, FirebaseFunctions>()

        @JvmStatic
        fun getInstance(): FirebaseFunctions = instances.getOrPut(FirebaseApp.DEFAULT_APP_NAME) { FirebaseFunctions() }

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFunctions = instances.getOrPut(app.name) { FirebaseFunctions() }
    }
}
