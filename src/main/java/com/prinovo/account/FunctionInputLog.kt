/*
 * When invoked, builds a log line of a function name and its input.
 */
package com.prinovo.account

class FunctionInputLog(private val functionName: String, private val input: String) : () -> String {
    override fun invoke() = "typedCall:$functionName: IN / $input"
}
