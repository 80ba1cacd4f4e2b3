/*
 * Produces, when invoked, a log line with a typed call's serialized request.
 */
package com.prinovo.account

class TypedCallInLog(
    private val functionName: String,
    private val request: String
) : (() -> String) {
    override fun invoke() = "typedCall:$functionName: IN / $request"
}
