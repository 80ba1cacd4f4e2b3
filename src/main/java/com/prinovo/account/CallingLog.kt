/*
 * Produces, when invoked, the log line naming a function as being called.
 */
package com.prinovo.account

class CallingLog(private val functionName: String) : (() -> String) {
    override fun invoke() = "FFuncPool/Calling: $functionName"
}
