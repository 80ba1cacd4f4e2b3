/*
 * Produces, when invoked, a log line with a typed call's result, rendered as text.
 */
package com.prinovo.account

class TypedCallResultLog(
    private val functionName: String,
    private val result: Any?
) : (() -> String) {
    override fun invoke() = "typedCall:$functionName: RESULT: $result"
}
