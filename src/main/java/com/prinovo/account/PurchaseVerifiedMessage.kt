/*
 * Supplies a fixed IAP debug line for finished purchase verification.
 */
package com.prinovo.account

private object PurchaseVerifiedMessage : () -> String {
    override fun invoke(): String = "IAP: handlePurchase: verification done"
}
