/*
 * Registered through Task.continueWith, this listener runs once per call and owns the waiter list
 * captured when the call began. Each exit path logs, sets the request cache to null and installs a
 * fresh empty waiter list before resuming the captured continuations, so a resumed caller that
 * repeats the request triggers a new call. Only a non-null parsed response resumes callers with
 * success; every other outcome resumes them with an exception.
 */
package com.prinovo.account

import app.core.MoshiProvider
import app.net.logDebug
import app.net.logDebugTag
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableReference
import com.google.firebase.functions.HttpsCallableResult
import com.squareup.moshi.JsonAdapter
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import com.google.android.gms.tasks.Continuation as TaskContinuation

/**
 * Handles the finished call: logs and parses the response, clears the pool
 * and resumes every waiting caller with the outcome.
 */
class SkuInfoResponseListener<TResult, TContinuationResult>(
    private val callable: HttpsCallableReference,
    private val responseAdapter: JsonAdapter<IAPBackend.SKUInfoResponse>,
    private val functionName: String,
    private val requestCache: Ref.ObjectRef<IAPBackend.SKUInfoRequest?>,
    private val inFlightRefs: Ref.ObjectRef<MutableList<Continuation<IAPBackend.SKUInfoResponse?>>>,
    private val continuations: MutableList<Continuation<IAPBackend.SKUInfoResponse?>>,
    private val callName: String
) : TaskContinuation<HttpsCallableResult, Unit> {

    override fun then(task: Task<HttpsCallableResult>) {
        logDebug(callable, TypedCallContinuePoolLog(functionName, task))

        if (task.isSuccessful) {
            val response = task.result
            // A successful task can still carry a null result; that case is treated as a failure.
            if (response == null) {
                val result = Result.failure<Nothing>(Exception("Failed processing resposne"))
                logDebugTag("FFuncPool", CompletedNullResponseLog(callName, result, continuations))
                requestCache.element = null
                inFlightRefs.element = mutableListOf()
                for (waiter in continuations) {
                    waiter.resumeWithException(result.exceptionOrNull()!!)
                }
                return
            }
            logDebug(callable, TypedCallSuccessPoolLog(functionName))
            // response.data is re-encoded as indented JSON through Moshi's generic adapter; the
            // same text is logged and then parsed into the typed response.
            val jsonString = MoshiProvider.getMoshi().adapter(Any::class.java).indent("    ").toJson(response.data)
            logDebug(callable, TypedCallResponsePoolLog(functionName, jsonString))
            // Logs each line with its zero-based index; for example, {"a":"b"} indented becomes
            // three lines, logged as 0, 1 and 2.
            jsonString.lineSequence().withIndex().forEach { (idx, line) ->
                logDebug(callable, TypedCallResponseLinePoolLog(functionName, idx, line))
            }
            // A parse exception resumes all waiters with that exception instead of propagating out
            // of then.
            val obj = try {
                responseAdapter.fromJson(jsonString)
            } catch (e: Throwable) {
                logDebug(callable, TypedCallParseErrorPoolLog(functionName, e))
                val result = Result.failure<Nothing>(e)
                logDebugTag("FFuncPool", CompletedFailureLog(callName, result, continuations))
                requestCache.element = null
                inFlightRefs.element = mutableListOf()
                for (waiter in continuations) {
                    waiter.resumeWithException(result.exceptionOrNull()!!)
                }
                return
            }
            logDebug(callable, TypedCallResultLog(functionName, obj))
            // A null parse result skips this block and falls through to the failure handling
            // below; because the task succeeded, its exception is null, so the final generic
            // failure is used.
            obj?.let {
                val result = Result.success<IAPBackend.SKUInfoResponse?>(obj)
                logDebugTag("FFuncPool", CompletedSuccessLog(callName, result, continuations))
                requestCache.element = null
                inFlightRefs.element = mutableListOf()
                for (waiter in continuations) {
                    waiter.resumeWith(result)
                }
                return
            }
        }
        logDebug(callable, TypedCallFailPoolLog(functionName))
        // Reached for an unsuccessful task, or for a successful one whose response parsed to null.
        val e = task.exception
        if (e != null) {
            val r = Result.failure<IAPBackend.SKUInfoResponse>(e)
            logDebugTag("FFuncPool", FuncPoolCompletedSuccessLog(callName, r, continuations))
            requestCache.element = null
            inFlightRefs.element = mutableListOf()
            for (waiter in continuations) {
                waiter.resumeWithException(e)
            }
            return
        }

        // When no exception is available, as with a cancelled task or a null parse result, waiters
        // get a generic exception.
        val result = Result.failure<IAPBackend.SKUInfoResponse>(Exception("Failed processing resposne"))
        logDebugTag("FFuncPool", FuncPoolCompletedLog(callName, result, continuations))
        requestCache.element = null
        inFlightRefs.element = mutableListOf()
        for (waiter in continuations) {
            waiter.resumeWithException(result.exceptionOrNull()!!)
        }
    }
}
