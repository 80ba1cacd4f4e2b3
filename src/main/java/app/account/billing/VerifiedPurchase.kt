/*
 * Data record of one verified purchase, holding its sku, token, time range, renewal and account
 * link status, and usable as a PurchaseStatus.
 */
package app.account.billing

import com.prinovo.account.AccountStatus

data class VerifiedPurchase(
    val sku: String,
    val source: String,
    val cached: Long?,
    val msTime: Long?,
    val startTimeMillis: Long,
    val expiryTimeMillis: Long,
    val autoRenewing: Boolean,
    val cancelReason: Int?,
    val valid: Boolean,
    val purchaseToken: String,
    val acccountLinkStatus: AccountStatus,
    val testPurchase: Boolean
) :
    PurchaseStatus()
