/*
 * Bridges a callback-style billing client connection into a suspended coroutine: the object is
 * passed where a (BillingClient?, BillingClientError?) -> Unit is expected, and invoke forwards to
 * onClientReady, which resumes the stored continuation.
 */
package com.prinovo.account

import app.account.billing.BillingClientError
import com.android.billingclient.api.BillingClient
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Resumes with the connected client, with null on a client error, or fails when neither is given. */
internal class BillingClientCallback(val continuation: Continuation<BillingClient?>) : (BillingClient?, BillingClientError?) -> Unit {
    /**
     * Resumes the continuation exactly once per call, so each instance must be invoked only once.
     */
    fun onClientReady(client: BillingClient?, error: BillingClientError?) {
        // An error takes precedence even when a client is also supplied.
        if (error != null) {
            continuation.resume(null)
            return
        } else if (client != null) {
            continuation.resume(client)
            return
        } else {
            continuation.resumeWithException(IllegalStateException())
            return
        }
    }

    override fun invoke(client: BillingClient?, error: BillingClientError?) {
        onClientReady(client, error)
    }
}
