package com.prinovo.account

import app.billing.i_2
import qh.g0_2
import qh.o0_2

internal class AsyncPurchaseQuery(private val scope: LicenseManager.TaskScope) {
    suspend operator fun invoke(q: g0_2): o0_2<i_2> {
        // Builds a new FetchPurchasesCoroutine bound to this task scope on every call.
        return qh.d_2.b(q, null, null, FetchPurchasesCoroutine(scope), 3, null)
    }
}
