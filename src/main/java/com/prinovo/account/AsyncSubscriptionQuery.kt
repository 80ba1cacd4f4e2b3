/*
 * Starts QuerySubscriptionsCoroutine with the stored task scope as an async child of q, and
 * returns its Deferred without waiting for the result.
 */
package com.prinovo.account

import app.billing.PurchasesResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class AsyncSubscriptionQuery(private val scope: LicenseManager.TaskScope) {
    suspend operator fun invoke(q: CoroutineScope): Deferred<PurchasesResult> {
        return q.async { QuerySubscriptionsCoroutine(scope)(this) }
    }
}
