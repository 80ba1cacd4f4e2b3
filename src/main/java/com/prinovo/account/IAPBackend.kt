/*
 * Request and response shapes for the server's purchase and license functions. @Keep stops code
 * shrinking from removing or renaming these classes and their members.
 */
package com.prinovo.account

import androidx.annotation.Keep

/** Requests and responses of the server's purchase and license functions. */
object IAPBackend {
    @Keep
    data class AccountStatusRequest(val platform: String, val appVersion: Int)

    /**
     * Every response field has a default, so a response that lacks a field still builds with null,
     * an empty list, false or 0.
     */
    @Keep
    data class AccountStatusResponse(
        val accountStatus: String? = null,
        val licenses: List<BackendLicenseInfo> = emptyList(),
        val serverTime: Long = 0L,
    )

    @Keep
    data class SKUInfoRequest(val platform: String, val uid: String?)

    @Keep
    data class SKUInfoResponse(val skus: List<SKUInfo> = emptyList(), val serverTime: Long = 0L)

    @Keep
    data class VerifyPurchaseRequest(
        val platform: String,
        val sku: String,
        val skuType: String,
        val purchaseToken: String,
        val packageName: String,
    )

    @Keep
    data class VerifyPurchaseResponse(
        val valid: Boolean = false,
        val license: BackendLicenseInfo? = null,
        val serverTime: Long = 0L,
    )

    @Keep
    data class UserSessionBeginRequest(val platform: String, val deviceId: String, val appVersion: Int)

    @Keep
    data class UserSessionBeginResponse(val serverTime: Long = 0L)

    @Keep
    data class UpdateAccountDocumentRequest(val documentFormatVersion: Int)

    @Keep
    data class UpdateAccountDocumentResponse(val result: String? = null)
}
