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

    fun getEventEnd(): Long = eventEnd

    companion object {
        val LAUNCH_4_0 = "launch_4_0"

        /** The event the release event screen shows: the 4.0 launch. */
        fun currentEventId() = LAUNCH_4_0
    }
}
