/*
 * Builds the fixed log text for a purchase that is still pending.
 */
package com.prinovo.account

class LogPendingPurchase : () -> String {
    override fun invoke(): String {
        return "IAP: handlePurchase: PENDING"
    }
}
