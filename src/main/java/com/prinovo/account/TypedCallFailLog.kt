/*
 * Produces, when invoked, a log line marking a typed call's failure.
 */
package com.prinovo.account

class TypedCallFailLog(private val functionName: String) : (() -> String) {
    override fun invoke() = "typedCall:$functionName: FAIL"
}
