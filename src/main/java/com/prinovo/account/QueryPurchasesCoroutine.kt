/*
 * Consumes the purchase described by params through the client's consume extension, suspending
 * until it finishes, and returns the resulting ConsumeResult directly.
 */
package com.prinovo.account

import app.billing.ConsumeResult
import app.billing.consume
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import kotlinx.coroutines.CoroutineScope

class QueryPurchasesCoroutine(private val client: BillingClient, private val params: ConsumeParams) {
    suspend operator fun invoke(q: CoroutineScope): ConsumeResult {
        return client.consume(params)
    }
}
