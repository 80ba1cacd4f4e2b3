/*
 * Supplies a suspend function that calls the "verifyPurchase" Firebase callable. Each request is
 * serialized with Moshi, wrapped in a JSONObject and sent. The coroutine then waits until
 * TaskCompletionListener resumes it with the parsed response or an exception.
 */
package com.prinovo.account

import app.core.MoshiProvider
import app.net.logDebug
import app.net.logDebugTag
import com.google.firebase.functions.FirebaseFunctions
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

internal object VerifyPurchaseCallProvider : Function0<suspend (IAPBackend.VerifyPurchaseRequest) -> IAPBackend.VerifyPurchaseResponse> {

    override fun invoke(): suspend (IAPBackend.VerifyPurchaseRequest) -> IAPBackend.VerifyPurchaseResponse {
        val functionName = "verifyPurchase"
        // The callable reference is built once per invoke() and shared by every call of the
        // returned lambda.
        val callable = FirebaseFunctions.getInstance().getHttpsCallable(functionName)
        return { data ->
            logDebugTag("FFunc") { "typedCall:$functionName: CALL" }
            @Suppress("BlockingMethodInNonBlockingContext")
            val json = MoshiProvider.moshi().adapter(IAPBackend.VerifyPurchaseRequest::class.java)!!.toJson(data)!!
            callable.logDebug { "typedCall:$functionName: INPUT: len=${json.length}" }
            val adapter = MoshiProvider.moshi().adapter(IAPBackend.VerifyPurchaseResponse::class.java)

            // The listener's then() runs when the task completes and resumes this continuation
            // exactly once.
            suspendCoroutine { continuation ->
                callable.call(JSONObject(json))
                            .continueWith(TaskCompletionListener(callable = callable, functionName = functionName, adapter = adapter, continuation = continuation))

            }
        }
    }
}
