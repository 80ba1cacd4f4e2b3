/*
 * Maps account link-status strings to constants; fromValue compares any input with each value and
 * returns null on no match.
 */
package com.prinovo.account

enum class AccountStatus constructor(val value: String) {
    Unknown(""),
    Unlinked("unlinked"),
    LinkedCurrent("linked-current"),
    LinkedNoLogin("linked-nologin"),
    LinkedOther("linked-other");

    companion object {
        fun fromValue(value: Any?): AccountStatus? = AccountStatus.values().firstOrNull {it.value == value}
    }
}
