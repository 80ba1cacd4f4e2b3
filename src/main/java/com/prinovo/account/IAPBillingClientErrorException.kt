/*
 * Turns a BillingClientError into an IAPException, delegating its members to that error.
 */
package com.prinovo.account

import app.account.billing.BillingClientError

class IAPBillingClientErrorException(
    private val delegate: BillingClientError
) : IAPException(delegate.message), BillingClientError by delegate
