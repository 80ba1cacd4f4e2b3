/*
 * Handles a billing purchase update: a non-null list with response code 0 is queued on
 * LicenseManager. Otherwise sync steps run, and if deliverFlowResult returns false the code is
 * recorded as an error before the steps run again.
 */
package com.prinovo.account

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import app.account.billing.BillingManager

internal suspend fun acknowledgePurchasesTask(
  purchases: List<Purchase>?, result: BillingResult
) {
  // response code 0 means OK
  if (purchases != null && result.responseCode == 0) {
    LicenseManager.enqueuePurchases(purchases)
  } else {
    LicenseManager.runSyncSteps()

    if (!deliverFlowResult(BillingResponseCode.fromCode(result.responseCode))) {
      LicenseManager.errors.add(IAPBillingClientErrorException(BillingManager.fromResponseCode(result.responseCode)))
      LicenseManager.runSyncSteps()
    }
  }
}
