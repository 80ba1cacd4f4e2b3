package app.account.billing

/**
 * An error of the billing client: the app's error code, its message, and the Play Store's response
 * code when there is one.
 */
interface BillingClientError {
    val message: String
    val errorCode: String
    val responseCodeBoxed: Int?

    /** The app's error code, under which the error is reported. */
    val domain: String
        get() = errorCode

    /** The Play Store's response code, if the error came with one. */
    val code: Int?
        get() = responseCodeBoxed
}

/** Told of every change of the purchase state, on the main thread. */
interface BillingObserver {
    fun onPurchaseStateChanged(purchaseState: PurchaseState)
}
