/*
 * Produces, when invoked, a log message naming a function being called.
 */
package com.prinovo.account

class FunctionCallingLog(private val functionName: String) : () -> String {
    override fun invoke() = "FFunc/Calling: $functionName"
}
