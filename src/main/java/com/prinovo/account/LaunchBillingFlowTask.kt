package com.prinovo.account

import android.app.Activity
import com.android.billingclient.api.BillingFlowParams
import iap.PurchaseRequest
import java.lang.ref.WeakReference

internal suspend fun launchBillingFlowTask(
  listener: WeakReference<(BillingResponseCode, PurchaseRequest?) -> Unit>,
  purchase: PurchaseRequest, activityRef: WeakReference<Activity>
) {
  // A listener still waiting is told Superceded before being replaced, so only one flow awaits a
  // result.
  pendingCompletion?.let {
    deliverFlowResult(BillingResponseCode.Superceded)
  }
  pendingCompletion = listener
  pendingFlowParams = purchase
  pendingTimestamp = System.currentTimeMillis()
  // Existing purchases of this SKU are consumed first; any non-success code ends the flow here.
  val consumeResult = LicenseManager.consumePurchasesEntry(purchase.sku)
  if (consumeResult != BillingResponseCode.Success) {
    deliverFlowResult(consumeResult)
    return
  }
  val flowParams =
    BillingFlowParams.newBuilder().setSkuDetails(purchase.skuDetails)
      .build()
  val activity = activityRef.get()
  val client = LicenseManager.connectBillingClient()
  // A lost activity is reported before a missing client; a non-zero launch code is reported, code
  // 0 reports nothing here.
  when {
    activity == null -> deliverFlowResult(BillingResponseCode.ActivityLost)
    client == null -> deliverFlowResult(BillingResponseCode.ServiceDisconnected)
    else -> {
      val r = client.launchBillingFlow(activity, flowParams)
      // response code 0 means OK
      if (r.responseCode != 0) {
        deliverFlowResult(BillingResponseCode[r.responseCode])
      }
    }
  }
}
