/*
 * Maps ticket type strings to constants; fromValue throws NoSuchElementException when none match.
 */
package com.prinovo.account

enum class TicketType(val value: String) {
    RemoveWatermark("removeWatermark");

    companion object {
        fun fromValue(str: String): TicketType = TicketType.values().first {it.value==str}
    }
}
