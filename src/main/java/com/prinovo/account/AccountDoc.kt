/*
 * Models an account record with a Firebase timestamp; defaults on every field allow a no-argument
 * constructor.
 */
package com.prinovo.account

import androidx.annotation.Keep
import com.google.firebase.Timestamp

@Keep
data class AccountDoc(
    val documentFormatVersion: Long = 0,
    val accountCreated: Timestamp? = null,
    val licenses: List<BackendLicenseInfo> = emptyList(),
)
