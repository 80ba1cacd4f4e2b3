/*
 * Wraps Play Billing library response codes in an enum, alongside outcomes that have no library
 * code.
 */
package com.prinovo.account

import com.android.billingclient.api.BillingClient

enum class BillingResponseCode constructor(val code: Int?) {
    Success(BillingClient.BillingResponseCode.OK),
    BillingUnavailable(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE),
    DeveloperError(BillingClient.BillingResponseCode.DEVELOPER_ERROR),
    Error(BillingClient.BillingResponseCode.ERROR),
    FeatureNotSupported(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED),
    ItemAlreadyOwned(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED),
    ItemUnavailable(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE),
    ServiceDisconnected(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED),
    ServiceUnavailable(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE),
    UserCanceled(BillingClient.BillingResponseCode.USER_CANCELED),
    /**
     * Entries from here down carry a null code, so fromCode never returns them, because an Int
     * never equals null.
     */
    Superceded(null),
    ActivityLost(null),
    VerificationFailed(null),
    BadVerificationResponse(null),
    UnknownError(null);

    companion object {
        /**
         * A code with no listed entry, such as an unrecognized library value, maps to UnknownError
         * rather than null.
         */
        fun fromCode(code: Int)
            = values().firstOrNull {it.code==code} ?: UnknownError
    }
}
