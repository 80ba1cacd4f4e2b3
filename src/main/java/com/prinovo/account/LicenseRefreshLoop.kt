package com.prinovo.account

import kotlinx.coroutines.delay

private suspend fun licenseRefreshLoop() {
  // Polls every 10 seconds and clears the flag once no purchase is pending.
  while (LicenseManager.isRestorePromptShown) {
    delay(10000)
    if (LicenseManager.hasPendingPurchasesEntry()) {
      LicenseManager.syncAllEntry(true)
    }
    if (!LicenseManager.hasPendingPurchasesEntry()) {
      LicenseManager.isRestorePromptShown = false
    }
  }
}
