/*
 * While the restore prompt flag is set, every 10 s syncs everything if purchases are pending and
 * clears the flag once none remain.
 */
package com.prinovo.account

import kotlinx.coroutines.delay

internal suspend fun licenseRefreshLoop() {
  while (LicenseManager.isRestorePromptShown) {
    delay(10000)
    if (LicenseManager.hasPendingPurchases()) {
      LicenseManager.syncAll(true)
    }
    if (!LicenseManager.hasPendingPurchases()) {
      LicenseManager.isRestorePromptShown = false
    }
  }
}
