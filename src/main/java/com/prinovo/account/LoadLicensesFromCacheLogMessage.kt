/*
 * Supplies a fixed debug line as a lambda, built only when invoked.
 */
package com.prinovo.account

internal object LoadLicensesFromCacheLogMessage : () -> String {
  override fun invoke() = "IAP: loadAccountLicensesFromCache"
}
