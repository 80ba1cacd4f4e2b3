/*
 * Holds the display strings, optional discount and original-price texts, the purchase and the
 * tickets for one purchase choice, each defaulting to empty or null.
 */
package com.prinovo.app.motion.activities

import com.prinovo.account.SKUTicket
import app.account.billing.AvailablePurchase

data class PurchaseOption(
    val optionType: PurchaseOptionType,
    val labelText: String = "",
    val main: Boolean = true,
    val text: String = "",
    val total: String = "",
    val availablePurchase: AvailablePurchase? = null,
    val discountRate: String? = null,
    val originText: String? = null,
    val tickets: List<SKUTicket> = listOf()
)
