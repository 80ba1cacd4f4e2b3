// Stand-in for Google Play Billing Library 4 (no served package): the client talks to PlayStore, the
// store side kept in this process, which sells nothing and holds no purchase unless a test's own
// call puts one there. A purchase flow always ends as cancelled by the user, so nothing is bought.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {
    override fun toString() = "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"

    class Builder internal constructor() {
        private var code = 0
        private var message = ""
        fun setResponseCode(responseCode: Int) = apply { code = responseCode }
        fun setDebugMessage(debugMessage: String) = apply { message = debugMessage }
        fun build() = BillingResult(code, message)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder internal constructor() {
        private var skus = listOf<String>()
        private var type = ""
        fun setSkusList(skusList: List<String>) = apply { skus = skusList.toList() }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {
    class Builder internal constructor() {
        private var details: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { details = skuDetails }
        fun build() = BillingFlowParams(details)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/**
 * The store's side: what is on sale and what this device's user owns, by SKU type. Empty unless a
 * test's own call fills it.
 */
object PlayStore {
    val products = mutableListOf<SkuDetails>()
    val purchases = mutableMapOf<String, MutableList<Purchase>>()

    fun reset() {
        products.clear()
        purchases.clear()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    /**
     * Unlike the library's builder, build here needs neither enablePendingPurchases nor a
     * listener; the real one throws IllegalArgumentException without them.
     */
    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    var isReady = false
        private set

    /**
     * Setup always finishes with OK on the next main-looper turn, and onBillingServiceDisconnected
     * is never called. The real client binds to the Play Store service and can fail or lose the
     * connection.
     */
    fun startConnection(listener: BillingClientStateListener) {
        post {
            isReady = true
            listener.onBillingSetupFinished(result(BillingResponseCode.OK))
        }
    }

    fun endConnection() {
        isReady = false
    }

    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        post {
            if (!isReady) listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), mutableListOf())
            else listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), PlayStore.purchases[skuType].orEmpty().toMutableList())
        }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        post {
            if (!isReady) listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null)
            else listener.onSkuDetailsResponse(result(BillingResponseCode.OK),
                PlayStore.products.filter { it.type == params.skuType && it.sku in params.skusList }.toMutableList())
        }
    }

    /** The flow starts, and the user leaves it without buying. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return result(BillingResponseCode.SERVICE_DISCONNECTED)
        if (params.skuDetails == null) return result(BillingResponseCode.DEVELOPER_ERROR)
        post { listener?.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null) }
        return result(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        post {
            val purchase = owned(params.purchaseToken)
            if (purchase == null) listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED))
            else {
                purchase.isAcknowledged = true
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK))
            }
        }
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        post {
            val purchase = owned(params.purchaseToken)
            if (purchase == null) listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken)
            else {
                PlayStore.purchases.values.forEach { it.remove(purchase) }
                listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken)
            }
        }
    }

    private fun owned(token: String) = PlayStore.purchases.values.flatten().firstOrNull { it.purchaseToken == token }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        /**
         * The context is ignored here, whereas the library uses it to reach the Play Store
         * service.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
