/*
 * Deduplicates identical requests to a Firebase callable. The first caller stores its request and
 * a new waiter list in the shared holders, serializes the request and starts the call. A later
 * equal request only joins that list. SkuInfoResponseListener resumes every waiter when the task
 * ends and resets both holders.
 */
package com.prinovo.account

import app.core.MoshiProvider
import app.net.logDebug
import app.net.logDebugTag
import com.google.firebase.functions.HttpsCallableReference
import com.google.firebase.functions.HttpsCallableResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// A request equal to the one in flight waits for that call's result instead of calling again.
internal suspend fun skuInfoCallCoroutine(
    requestCache: Ref.ObjectRef<IAPBackend.SKUInfoRequest?>,
    functionName: String,
    inFlightRefs: Ref.ObjectRef<MutableList<Continuation<IAPBackend.SKUInfoResponse?>>>,
    callable: HttpsCallableReference,
    request: IAPBackend.SKUInfoRequest
): IAPBackend.SKUInfoResponse? {
    val cached = requestCache.element
    return if (cached != null && cached == request) {
        logDebugTag("FFuncPool", FuncPoolPoolingLog(functionName))
        // Starts no call; this continuation is resumed only when the in-flight call's listener
        // walks the list.
        suspendCoroutine { continuation ->
            inFlightRefs.element!!.add(continuation)
            logDebugTag("FFuncPool", FuncPoolPooledLog(functionName, inFlightRefs))
        }
    } else {
        logDebugTag("FFuncPool", FuncPoolCallingLog(functionName))
        suspendCoroutine { continuation ->
            val waiters = mutableListOf(continuation)
            // For example, request A arrives with nothing pending: the cache becomes A and the
            // list becomes [this continuation]; an equal A that arrives before completion joins
            // the list.
            requestCache.element = request
            inFlightRefs.element = waiters
            try {
                val requestAdapter =
                    MoshiProvider.getMoshi().adapter(IAPBackend.SKUInfoRequest::class.java)
                val requestString = requestAdapter.toJson(request)
                logDebug(callable, TypedCallInPoolLog(functionName, requestString))
                val responseAdapter =
                    MoshiProvider.getMoshi().adapter(IAPBackend.SKUInfoResponse::class.java)
                // The callable is given a JSONObject, so the Moshi JSON string is reparsed into
                // one.
                val data = JSONObject(requestString)
                callable.call(data).continueWith(SkuInfoResponseListener<HttpsCallableResult, Unit>(callable,
                    responseAdapter,
                    functionName,
                    requestCache,
                    inFlightRefs,
                    waiters,
                    functionName))
            } catch (t: Throwable) {
                // If serializing or starting the call throws, the holders are reset first so that
                // a caller who retries starts a new call; then each waiter gets the exception.
                logDebugTag("FFuncPool", FuncPoolFailedLog(t))
                requestCache.element = null
                inFlightRefs.element = mutableListOf()
                for (waiter in waiters) {
                    waiter.resumeWithException(t)
                }
            }
        }
    }
}
