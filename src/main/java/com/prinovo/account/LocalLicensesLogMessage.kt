/*
 * Builds a debug line on demand, giving only the size of the license list.
 */
package com.prinovo.account

private class LocalLicensesLogMessage(
  private val licenses: List<LicenseInfo>
) : () -> String {
  override fun invoke()= "IAP: computeActiveLicenses: localLicenses:${licenses.size}"
}
