package app.account.billing

import app.ads.AppHolder
import com.prinovo.account.LicenseManager
import com.prinovo.app.motion.error.AppError
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PurchasesUpdatedListener as PurchasesResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * Billing operations need the billing client, which is not available immediately
 * upon request.
 *
 * BillingManager handles queueing the requests for later calls, executing the calls
 * as soon as the billing client is ready.
 */
class BillingManager private constructor(): BillingClientStateListener {
    /**
     * Listener for purchase updates.
     */
    private val purchasesListener: PurchasesResponseListener = PurchasesResponseHandler

    /**
     * The Android billing client.
     */
    private val billingClient: BillingClient by lazy {
        // Built on first use, so the application context from AppHolder must exist before the
        // first connect() or executeOrQueue().
        BillingClient.newBuilder(AppHolder.app.applicationContext)
            .setListener(purchasesListener)
            .enablePendingPurchases()
            .build()
    }

    /**
     * Indicates that the billing client is connecting.
     */
    private var connecting: Boolean = false

    /**
     * Indicates that the billing client is connected.
     */
    private var connected: Boolean = false

    /**
     * The backlog of pending requests in case an operation is performed
     * before the billing client is ready.
     */
    private val pendingRequests: MutableList<(BillingClient?, BillingClientError?) -> Unit> = ArrayList()

    /**
     * Gets notified if the billing client is ready.
     *
     * If the billing client has failed starting, the error is
     * going to be passed in the failure case.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Cleared first, whatever the result, so a later connect() can start a new attempt.
        connecting = false

        // Response code 0 is success in Play Billing; any other code fails every queued request.
        if(billingResult.responseCode == 0){
            connected = true

            // Process pending requests
            val reqs = pendingRequests.toList()
            // The queue is copied and cleared before the requests run, so iteration never sees the
            // list change, and each request runs exactly once.
            pendingRequests.clear()
            reqs.forEach {it(billingClient, null)}
        } else {
            val reqs = pendingRequests.toList()
            pendingRequests.clear()

            // One error object is built from the code and shared by all failed requests.
            val error = fromResponseCode(billingResult.responseCode)
            reqs.forEach {it(null, error)}
        }
    }

    /**
     * If the service disconnects from the client, all pending requests
     * are failed with an error.
     */
    override fun onBillingServiceDisconnected() {
        connecting = false
        // With connected false, the next executeOrQueue() queues again and starts a reconnect.
        connected = false

        // All pending requests are getting rejected / failed.
        val reqs = pendingRequests.toList()
        pendingRequests.clear()

        // There is no response code here, so the error's responseCodeBoxed is null.
        val error = IAPErrorImpl(AppError.IAPPlayServiceNoConnection, null)
        reqs.forEach {it(null, error)}
    }

    /**
     * Try to connect to the billing service.
     */
    fun connect() {
        // Prevents a second startConnection() while one is in progress; later requests just join
        // the queue.
        if(!connecting) {
            connecting = true
            billingClient.startConnection(this)
        }
    }

    /**
     * Executes given operation or queues it up for later.
     */
    fun executeOrQueue(request: (BillingClient?, BillingClientError?) -> Unit) {
        // When connected, the request runs at once on the caller's thread instead of being queued.
        if(connected) {
            request(billingClient, null)
        } else {
            pendingRequests.add(request)
            connect()
        }
    }

    /**
     * Holds the billing manager instance and maps the error codes
     * that we get on android to our own error set.
     */
    companion object {
        /**
         * Created eagerly, while the billing client itself stays lazy.
         */
        val instance = BillingManager()

        /**
         * Creates an IapError from response code.
         */
        fun fromResponseCode(responseCode: Int): BillingClientError {
            // Codes outside -3 to 8 map to IAPPlayServiceUnknownCode. 0 means success, so an error
            // built from it is flagged as unexpected.
            val error = when(responseCode) {
                -3 -> AppError.IAPPlayServiceTimeout
                -2 -> AppError.IAPPlayServiceFeatureNotSupported
                -1 -> AppError.IAPPlayServiceUnexpectedNoConnection
                0 ->  AppError.IAPPlayServiceUnexpectedCode
                1 ->  AppError.IAPPlayServiceUserCancel
                2 ->  AppError.IAPPlayServiceNoNetwork
                3 ->  AppError.IAPPlayServiceUnavailable
                4 ->  AppError.IAPPlayServiceItemUnavailable
                5 ->  AppError.IAPPlayServiceDeveloperError
                6 ->  AppError.IAPPlayServiceAPIError
                7 ->  AppError.IAPPlayServiceAlreadyOwned
                8 ->  AppError.IAPPlayServiceNotOwned
                else ->
                    AppError.IAPPlayServiceUnknownCode
            }

            // The raw code is kept alongside the mapped error.
            return IAPErrorImpl(error, responseCode)
        }

        /**
         * Creates an IapError of specific AppError type.
         */
        fun createError(appError: AppError, responseCode: Int? = null): BillingClientError {
            // responseCode defaults to null for errors that did not come from the billing client.
            return IAPErrorImpl(appError, responseCode)
        }
    }

    /**
     * Handles purchase updates from the billing client and delegates
     * further processing to the LicenseManager.
     */
    private object PurchasesResponseHandler: PurchasesResponseListener {
        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
            // Results and purchases are passed through unchanged; a null purchases list is
            // forwarded as null.
            LicenseManager.instance.onPurchasesUpdated(billingResult, purchases)
        }
    }

    /**
     * The factual error implementation.
     */
    private data class IAPErrorImpl constructor(
        private val appError: AppError,
        private val responseCode: Int?): BillingClientError
    {
        init {
            // Description string; built but not used.
            "${appError.message} (${appError.code}/${responseCode ?: "?"})"
        }

        override val message: String = appError.message

        override val errorCode: String = appError.code
        override val responseCodeBoxed: Int? = responseCode
    }
}
