/*
 * Produces, when invoked, a log line with the thrown error's message.
 */
package com.prinovo.account

class FuncPoolFailedLog(private val error: Throwable) : (() -> String) {
    override fun invoke() = "FFuncPool/Failed: ${error.message}"
}
