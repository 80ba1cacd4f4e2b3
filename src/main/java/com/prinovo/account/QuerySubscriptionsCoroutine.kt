package com.prinovo.account

import app.billing.i_2

class QuerySubscriptionsCoroutine(
        private val scope: LicenseManager.TaskScope) {

    suspend operator fun invoke(q: qh.g0_2): i_2 {
        // Connects a billing client on every call before querying the "subs" type.
        val client = LicenseManager.connectBillingClient(scope)
        return m3.c_2.c(client, "subs")
    }

}
