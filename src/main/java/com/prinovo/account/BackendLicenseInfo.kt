/*
 * Describes one entry of an account's licenses list; every field is nullable and defaults to null,
 * so absent values stay null.
 */
package com.prinovo.account

import androidx.annotation.Keep

@Keep
data class BackendLicenseInfo(
    val valid: Boolean? = null,
    val type: String? = null,
    val store: String? = null,
    val productId: String? = null,
    val autoRenewing: Boolean? = null,
    val orderNumber: String? = null,
    val period: String? = null,
    val label: Map<String, String>? = null,
    val details: Map<String, String>? = null,
    val expires: Long? = null,
    val benefits: List<String>? = null,
    val special_event: BackendSpecialEvent? = null,
)
