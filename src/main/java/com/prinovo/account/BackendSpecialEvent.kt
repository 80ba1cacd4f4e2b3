/*
 * Describes the optional special event a license carries in its special_event field; every field
 * may be null.
 */
package com.prinovo.account

import androidx.annotation.Keep

@Keep
data class BackendSpecialEvent(
    val eventId: String? = null,
    val eventStart: Long? = null,
    val eventEnd: Long? = null,
    val eventParams: Map<String, String>? = null,
)
