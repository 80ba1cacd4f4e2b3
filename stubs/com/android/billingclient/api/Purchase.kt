// Stand-in for Google Play Billing Library's Purchase (no served package): read from the purchase's
// JSON as the store sends it.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    val orderId: String get() = json.optString("orderId")
    val packageName: String get() = json.optString("packageName")
    val purchaseTime: Long get() = json.optLong("purchaseTime")
    val purchaseToken: String get() = json.optString("token", json.optString("purchaseToken"))
    val isAutoRenewing: Boolean get() = json.optBoolean("autoRenewing")
    var isAcknowledged: Boolean = json.optBoolean("acknowledged", true)
        internal set

    /** The store writes 4 for a pending purchase; anything else is a completed one. */
    val purchaseState: Int get() = if (json.optInt("purchaseState", 1) == 4) PurchaseState.PENDING else PurchaseState.PURCHASED

    val skus: ArrayList<String>
        get() = json.optJSONArray("productIds")?.let { a -> ArrayList((0 until a.length()).map { a.getString(it) }) }
            ?: arrayListOf(json.optString("productId"))

    override fun toString() = "Purchase. Json: $originalJson"
}
