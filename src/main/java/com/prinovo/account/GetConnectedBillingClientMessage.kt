/*
 * Supplies a fixed IAP debug line for obtaining the billing client.
 */
package com.prinovo.account

private object GetConnectedBillingClientMessage : () -> String {
    override fun invoke(): String = "IAP: getConnectedBillingClient"
}
