/*
 * Lists the kinds of purchasable items, each pairing a tag with a SKU type string. Only
 * Subscription uses "subs".
 */
package com.prinovo.account

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = false)
enum class IAPItemType(
    val tag: String,
    val skuType: String
) {
    Subscription(tag = "sub", skuType = "subs"),
    Pass(tag = "pass", skuType = "inapp"),
    Consumable(tag = "consumable", skuType = "inapp"),
    Item(tag = "item", skuType = "inapp"),
}
