/*
 * Holds a consume call's billing result and its possibly null token.
 */
package app.billing

import com.android.billingclient.api.BillingResult

data class ConsumeResult(
        val billingResult: BillingResult,
        val purchaseToken: String?)
