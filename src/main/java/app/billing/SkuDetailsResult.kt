package app.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails

/** Models a [SkuDetailsResponseListener]'s response. */
data class SkuDetailsResult(
        val billingResult: BillingResult,
        val skuDetailsList: List<SkuDetails>?)
