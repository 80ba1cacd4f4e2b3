/*
 * Turns the callback-based acknowledge, consume, purchases-query and SKU-details calls of the Play
 * Billing client into suspend functions. Each one creates a CompletableDeferred, starts the async
 * call with a listener that completes it, and suspends on await until the listener fires. Where a
 * listener delivers two values, they are wrapped in ConsumeResult, PurchasesResult or
 * SkuDetailsResult.
 */
package app.billing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.SkuDetailsParams
import kotlinx.coroutines.CompletableDeferred

/** Suspends until [AcknowledgePurchaseResponseListener] is invoked. */
suspend fun BillingClient.acknowledge(params: AcknowledgePurchaseParams): BillingResult {
    // The deferred links the listener to the suspended caller: await resumes once complete runs,
    // and any second complete would return false and be ignored.
    val deferred = CompletableDeferred<BillingResult>()
    acknowledgePurchase(params) { deferred.complete(it) }
    return deferred.await()
}

/** Suspends until [ConsumeResponseListener] is invoked. */
suspend fun BillingClient.consume(params: ConsumeParams): ConsumeResult {
    val deferred = CompletableDeferred<ConsumeResult>()
    // The token and the billing result travel together, so callers can tell which consume
    // finished.
    consumeAsync(params) { brResult, purchaseToken -> deferred.complete(ConsumeResult(brResult, purchaseToken))
    }
    return deferred.await()
}

/** Suspends until [PurchasesResponseListener] is invoked. */
suspend fun BillingClient.queryPurchases(type: String): PurchasesResult {
    val deferred = CompletableDeferred<PurchasesResult>()
    queryPurchasesAsync(type) { brResult, purchasesList ->
        deferred.complete(PurchasesResult(brResult, purchasesList))
    }
    return deferred.await()
}

/** Suspends until [SkuDetailsResponseListener] is invoked. */
suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult {
    val deferred = CompletableDeferred<SkuDetailsResult>()
    querySkuDetailsAsync(params) { brResult, skuDetails ->
        deferred.complete(SkuDetailsResult(brResult, skuDetails))
    }
    return deferred.await()
}
