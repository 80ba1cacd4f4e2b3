package app.account.billing

import com.prinovo.account.IAPItemType
import com.prinovo.account.PurchasePeriod
import com.prinovo.account.SKUTicket
import com.prinovo.account.SpecialOffer
import com.android.billingclient.api.SkuDetails

/**
 * Equality and hashCode cover every constructor field, including skuDetails.
 */
data class AvailablePurchase(
    val sku: String,
    val trialDays: Int,
    val itemType: IAPItemType,
    val period: PurchasePeriod?,
    /**
     * The amount is in millionths of the currency unit, so 4990000 means 4.99 in
     * priceCurrencyCode.
     */
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
    val skuTitle: String,
    val skuDescription: String,
    val price: String,
    val isMain: Boolean,
    val defaultPriority: Int,
    val specialOffer: SpecialOffer?,
    val tickets: List<SKUTicket>,
    val skuDetails: SkuDetails,
)
