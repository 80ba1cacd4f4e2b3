package app.account.billing

import com.prinovo.account.IAPItemType
import com.prinovo.account.PurchasePeriod
import com.prinovo.account.SKUTicket
import com.prinovo.account.SpecialOffer
import com.android.billingclient.api.SkuDetails

/**
 * Equality and hashCode cover every constructor field, including skuDetails. The fields are
 * private and are exposed only through the getters below.
 */
data class AvailablePurchase(
    private val sku: String,
    private val trialDays: Int,
    private val itemType: IAPItemType,
    private val period: PurchasePeriod?,
    private val priceAmountMicros: Long,
    private val priceCurrencyCode: String,
    private val skuTitle: String,
    private val skuDescription: String,
    private val price: String,
    private val main: Boolean,
    private val defaultPriority: Int,
    private val specialOffer: SpecialOffer?,
    private val tickets: List<SKUTicket>,
    private val skuDetails: SkuDetails,
) {
    fun getDefaultPriority(): Int = defaultPriority

    fun getItemType(): IAPItemType = itemType

    fun isMain(): Boolean = main

    fun getPeriod(): PurchasePeriod? = period

    fun getPrice(): String = price

    /**
     * The amount is in millionths of the currency unit, so 4990000 means 4.99 in
     * priceCurrencyCode.
     */
    fun getPriceAmountMicros(): Long = priceAmountMicros

    fun getPriceCurrencyCode(): String = priceCurrencyCode

    fun getSku(): String = sku

    fun getSkuDetails(): SkuDetails = skuDetails

    fun getSpecialOffer(): SpecialOffer? = specialOffer

    fun getTickets(): List<SKUTicket> = tickets
}
