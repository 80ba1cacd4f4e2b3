/*
 * Builds a debug line on demand for the SKU lookup.
 */
package com.prinovo.account

private class SkusInternalLogMessage(
  private val referenceOnly: Boolean,
  private val force: Boolean,
  private val accountUid: String,
  private val allSkusElapsed: Long
) : () -> String {
  override fun invoke(): String {
    // Shows both UIDs and whether they match, plus the elapsed time and whether it is below
    // cacheInterval.
    return "IAP: getSkusInternal(referenceOnly=$referenceOnly, force=$force) allSkusUid=${LicenseManager.skuListUid} acctUid=$accountUid eq?=${LicenseManager.skuListUid == accountUid} allSkusElapsed=${allSkusElapsed} cacheValid=${allSkusElapsed < cacheInterval}"
  }
}
