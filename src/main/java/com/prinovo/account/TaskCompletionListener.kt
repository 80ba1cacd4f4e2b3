/*
 * Connects a Firebase callable Task to a suspended coroutine. When the task finishes,
 * handleTaskResult logs the task's state and turns the untyped result data into indented JSON. It
 * logs that JSON line by line, then parses it with the given adapter into a
 * VerifyPurchaseResponse. Each path resumes the continuation exactly once and then returns.
 */
package com.prinovo.account

import app.core.MoshiProvider
import app.net.logDebug
import com.google.android.gms.tasks.Continuation as TaskContinuation
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableReference
import com.google.firebase.functions.HttpsCallableResult
import com.squareup.moshi.JsonAdapter
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class TaskCompletionListener(
    private val callable: HttpsCallableReference,
    private val adapter: JsonAdapter<IAPBackend.VerifyPurchaseResponse>,
    private val functionName: String,
    private val continuation: Continuation<IAPBackend.VerifyPurchaseResponse>
) : TaskContinuation<HttpsCallableResult, Unit> {

    fun handleTaskResult(task: Task<HttpsCallableResult>) {
        callable.logDebug { "typedCall:$functionName: CONTINUE ($task) isSuccessful=${task.isSuccessful} isCanceled=${task.isCanceled} isComplete=${task.isComplete} exception=${task.exception?.message ?: "NONE"}" }
        if (task.isSuccessful) {
            val result = task.result
            // A successful task can still carry a null result, which is reported as a failure
            // instead of being parsed.
            if (result == null) {
                continuation.resumeWithException(Exception("Failed processing resposne"))
                return
            }
            callable.logDebug { "typedCall:$functionName: SUCCESS" }
            // Turning the untyped result into one JSON string lets the same text be logged and
            // then read by the typed adapter.
            val json = MoshiProvider.moshi().adapter(Any::class.java)!!.indent("    ")!!.toJson(result.data)!!
            callable.logDebug { "typedCall:$functionName: RESPONSE: len=${json.length}" }
            json.lineSequence().forEachIndexed { i, line ->
                callable.logDebug { "typedCall:$functionName: RESPONSE: ${i.toString().padStart(4)}: $line" }
            }
            val parsedResult = try {
                adapter.fromJson(json)
            } catch (e: Throwable) {
                callable.logDebug { "typedCall:$functionName: Parse error! $e" }
                continuation.resumeWithException(e)
                return
            }
            callable.logDebug { "typedCall:$functionName: RESULT: ${parsedResult}" }
            // A null parse result skips this block and falls through to the failure path below. A
            // successful task has no exception, so the generic exception is used there.
            parsedResult?.let {
                continuation.resume(it)
                return
            }
        }

        callable.logDebug { "typedCall:$functionName: FAIL" }
        continuation.resumeWithException(task.exception ?: Exception("Failed processing resposne"))
    }

    override fun then(task: Task<HttpsCallableResult>) = handleTaskResult(task)
}
