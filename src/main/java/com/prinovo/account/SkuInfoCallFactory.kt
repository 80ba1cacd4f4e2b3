/*
 * Builds a pooled suspend function for the getIAPSkus callable. Each invoke logs, then creates its
 * own callable reference, request cache and waiter list. It returns a lambda that hands these to
 * skuInfoCallCoroutine, so only calls through the same returned lambda share a pool.
 */
package com.prinovo.account


import app.net.logDebugTag
import com.google.firebase.functions.FirebaseFunctions
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

internal object SkuInfoCallFactory : (() -> suspend (IAPBackend.SKUInfoRequest) -> IAPBackend.SKUInfoResponse?) {
    override fun invoke(): suspend (IAPBackend.SKUInfoRequest) -> IAPBackend.SKUInfoResponse? {
        val functionName = "getIAPSkus"
        logDebugTag("FFuncPool", CallingLog(functionName))
        val callable = FirebaseFunctions.getInstance().getHttpsCallable(functionName)
        val requestCache = Ref.ObjectRef<IAPBackend.SKUInfoRequest?>()
        val inFlightRefs = Ref.ObjectRef<MutableList<Continuation<IAPBackend.SKUInfoResponse?>>>().apply {
            this.element = mutableListOf()
        }
        return { request ->
            skuInfoCallCoroutine(
                requestCache, functionName, inFlightRefs, callable, request
            )
        }
    }
}
