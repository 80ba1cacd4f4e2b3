/*
 * Builds an IAP log line with the purchase count; a null list prints null.
 */
package com.prinovo.account

import com.android.billingclient.api.Purchase

internal class PurchasesUpdatedMessage(val purchases: List<Purchase>?) : () -> String {
    override fun invoke(): String = "IAP: handlePurchasesUpdated purchases=${purchases?.size}"
}
