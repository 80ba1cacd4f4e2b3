/*
 * Starts a purchase flow for one AvailablePurchase. A completion that is still pending is first
 * told it was superseded, then the new listener, purchase and start time become the pending flow.
 * Existing purchases of the SKU are consumed. A failed consume, a lost activity, a missing client
 * or a non-zero launch response is delivered to the listener at once, while a successful launch
 * delivers nothing here.
 */
package com.prinovo.account

import android.app.Activity
import com.android.billingclient.api.BillingFlowParams
import app.account.billing.AvailablePurchase
import java.lang.ref.WeakReference

internal suspend fun launchBillingFlowTask(
  listener: WeakReference<((BillingResponseCode, AvailablePurchase) -> Unit)?>,
  purchase: AvailablePurchase, activityRef: WeakReference<Activity>
) {
  getPendingCompletion()?.let {
    deliverFlowResult(BillingResponseCode.Superceded)
  }
  setPendingCompletion(listener)
  setPendingFlowParams(purchase)
  setPendingTimestamp(System.currentTimeMillis())
  val consumeResult = LicenseManager.consumePurchases(purchase.sku)
  if (consumeResult != BillingResponseCode.Success) {
    deliverFlowResult(consumeResult)
    return
  }
  val flowParams =
    BillingFlowParams.newBuilder().setSkuDetails(purchase.skuDetails)
      .build()
  val activity = activityRef.get()
  val client = LicenseManager.connectBillingClient()
  when {
    activity == null -> deliverFlowResult(BillingResponseCode.ActivityLost)
    client == null -> deliverFlowResult(BillingResponseCode.ServiceDisconnected)
    else -> {
      val r = client.launchBillingFlow(activity, flowParams)
      // response code 0 means OK
      if (r.responseCode != 0) {
        deliverFlowResult(BillingResponseCode.fromCode(r.responseCode))
      }
    }
  }
}
