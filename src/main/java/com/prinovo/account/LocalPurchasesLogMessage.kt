/*
 * Builds a debug line on demand from the current size of LicenseManager.purchaseMap.
 */
package com.prinovo.account

private object LocalPurchasesLogMessage : () -> String {
  override fun invoke(): String {
    return "IAP: computeActiveLicenses: localPurchases:${LicenseManager.purchaseMap.size}"
  }
}
