/*
 * Wraps the Firebase HTTPS callable userSessionBegan as a suspend function that takes a typed
 * session-begin request and returns a typed response. The request goes to JSON through Moshi and
 * then to the callable, and the returned data is re-serialized and parsed into the response type.
 * While a call is in flight, a call with an equal request parks its coroutine in that call's list
 * instead of calling again. One completion step clears the shared state and resumes every parked
 * coroutine with the same outcome.
 */
package com.prinovo.account


import app.core.MoshiProvider
import app.net.logDebug
import app.net.logDebugTag
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import org.json.JSONObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine
import com.google.android.gms.tasks.Continuation as TaskContinuation

object UserSessionBeginCallableProvider :
    () -> (suspend (IAPBackend.UserSessionBeginRequest) -> IAPBackend.UserSessionBeginResponse)
{
    /**
     * Each invoke builds its own callable and in-flight state, so only calls made through the same
     * returned function are pooled together.
     */
    override fun invoke(): suspend (IAPBackend.UserSessionBeginRequest) -> IAPBackend.UserSessionBeginResponse {
        val functionName = "userSessionBegan"
        logDebugTag("FFuncPool", CallingLog(functionName))
        val callable = FirebaseFunctions.getInstance().getHttpsCallable(functionName)
        // lastRequest is the request in flight, or null when there is none; continuations is the
        // list of coroutines waiting on it.
        var lastRequest: IAPBackend.UserSessionBeginRequest? = null
        var continuations: MutableList<Continuation<IAPBackend.UserSessionBeginResponse>> = mutableListOf()
        return { request: IAPBackend.UserSessionBeginRequest ->
            // A request equal to the one in flight waits for that call's result instead of calling again
            if (lastRequest != null && lastRequest == request) {
                logDebugTag("FFuncPool") { "FFuncPool/Joining: $functionName" }
                // continuations is the same list object as the in-flight call's pending, so that
                // call's completion resumes this joiner too; two equal requests in a row leave
                // pending with two entries, and both are resumed with one result.
                suspendCoroutine<IAPBackend.UserSessionBeginResponse> { cc ->
                    continuations.add(cc)
                    logDebugTag("FFuncPool") { "FFuncPool/Pooled: $functionName (continuations=${continuations.size})" }
                }
            }
            else {
                logDebugTag("FFuncPool") { "FFuncPool/Calling: $functionName" }
                suspendCoroutine<IAPBackend.UserSessionBeginResponse> { cc ->
                    val pending = mutableListOf(cc)
                    lastRequest = request
                    continuations = pending

                    // State is cleared before resuming, so a request arriving after the result
                    // starts a new call instead of joining a finished one.
                    fun complete(result: Result<IAPBackend.UserSessionBeginResponse>) {
                        logDebugTag("FFuncPool") {
                            "FFuncPool/Completed: $functionName (success=${result.isSuccess}; continuations=${pending.size})"
                        }
                        lastRequest = null
                        continuations = mutableListOf()
                        for (continuation in pending) {
                            continuation.resumeWith(
                                if (result.isSuccess) Result.success(result.getOrNull()!!)
                                else Result.failure(result.exceptionOrNull()!!)
                            )
                        }
                    }

                    try {
                        val requestAdapter = MoshiProvider().adapter(IAPBackend.UserSessionBeginRequest::class.java)!!
                        val requestJsonStr = requestAdapter.toJson(request)!!
                        logDebug(callable) { "typedCall:$functionName: IN / $requestJsonStr" }
                        val responseAdapter =
                            MoshiProvider().adapter(IAPBackend.UserSessionBeginResponse::class.java)
                        val requestJson = JSONObject(requestJsonStr)
                        callable.call(requestJson)
                            .continueWith(object : TaskContinuation<HttpsCallableResult, Unit> {
                                override fun then(task: Task<HttpsCallableResult>) {
                                    logDebug(callable) {
                                        "typedCall:${functionName}: CONTINUE ($task) isSuccessful=${task.isSuccessful} isCanceled=${task.isCanceled} isComplete=${task.isComplete} exception=${task.exception?.message ?: "NONE"}"
                                    }
                                    if (task.isSuccessful) {
                                        val rAny = task.result
                                        if (rAny == null) {
                                            complete(Result.failure(Exception("Failed processing resposne")))
                                            return
                                        }
                                        logDebug(callable) { "typedCall:${functionName}: SUCCESS" }
                                        // The untyped data is written back to indented JSON and
                                        // then read by the typed adapter, so parsing uses the same
                                        // text that gets logged.
                                        val resS = MoshiProvider().adapter(Any::class.java)!!.indent("    ")!!.toJson(rAny.data)!!
                                        logDebug(callable) { "typedCall:${functionName}: RESPONSE: len=${resS.length}" }
                                        // Logs each line with its index left-padded to four
                                        // characters, e.g. index 7 becomes "   7".
                                        resS.lineSequence().forEachIndexed { i, l ->
                                            logDebug(callable) { "typedCall:${functionName}: RESPONSE: ${i.toString().padStart(4)}: $l" }
                                        }
                                        val res = try {
                                            responseAdapter.fromJson(resS)
                                        }
                                        catch (tr: Throwable) {
                                            logDebug(callable) { "typedCall:${functionName}: Parse error! $tr" }
                                            complete(Result.failure(tr))
                                            return
                                        }
                                        logDebug(callable) { "typedCall:${functionName}: RESULT: $res" }
                                        // A null parse result falls through to the failure path
                                        // below even though the task succeeded.
                                        if (res != null) {
                                            complete(Result.success(res))
                                            return
                                        }
                                    }
                                    logDebug(callable) { "typedCall:${functionName}: FAILED" }
                                    // A failed task passes on its own exception when it has one;
                                    // otherwise a generic exception is used.
                                    val exception = task.exception
                                    if (exception != null)
                                        complete(Result.failure(exception))
                                    else
                                        complete(Result.failure(Exception("Failed processing resposne")))
                                }
                            })
                    }
                    catch (tr: Throwable) {
                        // An error thrown synchronously in the try block, such as from
                        // serialization, clears the shared state and fails every coroutine in
                        // pending.
                        logDebugTag("FFuncPool") { "FFuncPool/Failed: ${tr.message}" }
                        lastRequest = null
                        continuations = mutableListOf()
                        for (continuation in pending) {
                            continuation.resumeWith(Result.failure(tr))
                        }
                    }
                }
            }
        }
    }
}
