package com.prinovo.account

import app.billing.PurchasesResult
import app.billing.queryPurchases
import kotlinx.coroutines.CoroutineScope

class FetchPurchasesCoroutine(
        private val scope: LicenseManager.TaskScope) {

    suspend operator fun invoke(q: CoroutineScope): PurchasesResult {
        // Connects a billing client on every call before querying the "inapp" type.
        val client = LicenseManager.connectBillingClient(scope)
        return client.queryPurchases("inapp")
    }

}
