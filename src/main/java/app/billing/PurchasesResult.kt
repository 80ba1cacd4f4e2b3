/*
 * Holds the billing result and purchase list from one purchases query.
 */
package app.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

data class PurchasesResult(
        val billingResult: BillingResult,
        val purchasesList: List<Purchase>
)
