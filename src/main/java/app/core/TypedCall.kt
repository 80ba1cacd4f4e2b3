package app.core

import com.google.firebase.functions.FirebaseFunctions
import org.json.JSONObject

/**
 * A channel to the server function [name]: the request goes out as JSON and the answer is read
 * back into [RESULT]. The callback runs on the main thread.
 */
inline fun <reified REQUEST, reified RESULT> typedCall(name: String): TypedRequestChannel<REQUEST, RESULT> =
    TypedRequestChannel(name) { request, cb ->
        val outcome = runCatching {
            val json = MoshiProvider.moshi().adapter(REQUEST::class.java).toJson(request)
            FirebaseFunctions.getInstance().getHttpsCallable(name).call(JSONObject(json))
        }
        outcome.onFailure { cb(Result.failure(it)) }
        outcome.getOrNull()?.addOnCompleteListener { task ->
            cb(runCatching {
                task.exception?.let { throw it }
                val data = MoshiProvider.moshi().adapter(Any::class.java).toJson(task.result?.data)
                MoshiProvider.moshi().adapter(RESULT::class.java).fromJson(data) ?: throw Exception("Failed processing response")
            })
        }
    }

/** Runs [action] off the main thread; its result is handed to the main thread. */
fun <T> runInBackground(action: () -> T) = BackgroundTask.start(null, action)
