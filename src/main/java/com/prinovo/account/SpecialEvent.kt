package com.prinovo.account

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
data class SpecialEvent(
    val eventId: String,
    val eventStart: Long,
    private val eventEnd: Long,
    val eventParams: Map<String,String>) {

    // Always 0, whatever end time is stored.
    fun getEventEnd(): Long = 0L

    companion object {
        val LAUNCH_4_0 = "launch_4_0"
    }
}
