/*
 * Builds a debug line on demand, giving the count and the full contents of the license list.
 */
package com.prinovo.account

private class ActiveAccountLicensesLogMessage(
  private val licenses: List<LicenseInfo>
) : () -> String {
  override fun invoke(): String {
    return "IAP: computeActiveLicenses: activeAccountLicenses:${licenses.size} : ${licenses}"
  }
}
