/*
 * Builds a debug line on demand, giving only the size of the license list.
 */
package com.prinovo.account

private class ActiveLocalLicensesLogMessage(
  private val licenses: List<LicenseInfo>
) : () -> String {
  override fun invoke(): String {
    return "IAP: computeActiveLicenses: activeLocalLicenses:${licenses.size}"
  }
}
