package com.prinovo.account

import app.account.billing.toLicenseInfo
import app.ads.AppHolder
import app.core.typedCall
import com.android.billingclient.api.Purchase
import com.prinovo.app.motion.persist.AppPreferences
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max

/** The server's purchase and license functions, and the server time they report. */
object IAPMiddleware {
    val instance: IAPMiddleware
        get() = this

    /** Outcome of a request that the server answers with a result word. */
    enum class IapResult {
        SUCCESS, ERROR, TRANSIENT_ERROR, UNKNOWN, THROTTLED, NOT_SIGNED_IN;

        companion object {
            fun fromValue(value: String?) = values().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: UNKNOWN
        }
    }

    class AccountLicenses(val accountStatus: AccountStatus?, val licenses: List<LicenseInfo>)

    /** The latest time the server reported; 0 until it answers. */
    var serverTimeMillis = 0L
        private set

    private var accountStatusCall = AccountStatusCallProvider()
    private var skuInfoCall = SkuInfoCallFactory()
    private var verifyPurchaseCall = VerifyPurchaseCallProvider()
    private var userSessionBeginCall = UserSessionBeginCallableProvider()

    private val appVersion: Int
        get() = AppHolder.app.packageManager.getPackageInfo(AppHolder.app.packageName, 0).versionCode

    private fun serverTime(time: Long) {
        serverTimeMillis = max(serverTimeMillis, time)
    }

    /** Drops the calls in flight, so the next request asks the server afresh. */
    fun clearAndRefresh() {
        accountStatusCall = AccountStatusCallProvider()
        skuInfoCall = SkuInfoCallFactory()
        verifyPurchaseCall = VerifyPurchaseCallProvider()
        userSessionBeginCall = UserSessionBeginCallableProvider()
    }

    /** The account's status and licenses; throws when the server can't be asked. */
    suspend fun fetchLicenses(): AccountLicenses {
        val response = accountStatusCall(IAPBackend.AccountStatusRequest("android", appVersion))
            ?: throw Exception("No account status")
        serverTime(response.serverTime)
        return AccountLicenses(AccountStatus.fromValue(response.accountStatus), response.licenses.mapNotNull { it.toLicenseInfo() })
    }

    suspend fun fetchSkus(uid: String?): List<SKUInfo> {
        val response = skuInfoCall(IAPBackend.SKUInfoRequest("android", uid)) ?: throw Exception("No SKU list")
        serverTime(response.serverTime)
        return response.skus
    }

    /** The license [purchase] gives, or null when the server finds it not valid. */
    suspend fun verifyPurchase(purchase: Purchase, sku: SKUInfo): LicenseInfo? {
        val response = verifyPurchaseCall(
            IAPBackend.VerifyPurchaseRequest("android", sku.sku, sku.type.skuType, purchase.purchaseToken, purchase.packageName)
        )
        serverTime(response.serverTime)
        return if (response.valid) response.license?.toLicenseInfo() else null
    }

    suspend fun userSessionBegan() {
        val response = userSessionBeginCall(IAPBackend.UserSessionBeginRequest("android", AppPreferences.deviceID, appVersion))
        serverTime(response.serverTime)
    }

    /** Asks the server to bring the account document to [documentFormatVersion]. */
    suspend fun updateAccountDocument(documentFormatVersion: Int): IapResult = suspendCoroutine { cont ->
        typedCall<IAPBackend.UpdateAccountDocumentRequest, IAPBackend.UpdateAccountDocumentResponse>("updateAccountDocument")
            .dispatch(IAPBackend.UpdateAccountDocumentRequest(documentFormatVersion)) { result ->
                cont.resumeWith(result.map { IapResult.fromValue(it.result) })
            }
    }
}
