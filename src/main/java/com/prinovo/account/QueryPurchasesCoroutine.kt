package com.prinovo.account

import com.android.billingclient.api.a_2
import app.billing.e_2
import app.billing.g_2

/**
 * The scope argument is ignored, so only client and params shape the query.
 */
class QueryPurchasesCoroutine(private val client: a_2, private val params: e_2) {
    suspend operator fun invoke(q: qh.g0_2): g_2 {
        return m3.c_2.b(client, params)
    }
}
