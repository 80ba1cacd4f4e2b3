/*
 * Builds a debug line on demand, giving only the size of the purchase list it holds.
 */
package com.prinovo.account

import com.android.billingclient.api.Purchase

private class ValidLocalPurchasesLogMessage(
  private val purchases: List<Purchase>
) : () -> String {
  override fun invoke(): String {
    return "IAP: computeActiveLicenses: validLocalPurchases:${purchases.size}"
  }
}
