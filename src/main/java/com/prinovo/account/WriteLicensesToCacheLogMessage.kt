/*
 * Supplies a fixed debug line as a lambda, built only when invoked.
 */
package com.prinovo.account

private object WriteLicensesToCacheLogMessage : () -> String {
  override fun invoke() = "IAP: writeAccountLicensesToCache"
}
