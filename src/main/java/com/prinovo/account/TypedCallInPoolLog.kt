/*
 * Builds, on invoke, a log line holding a call's serialised input.
 */
package com.prinovo.account

class TypedCallInPoolLog (private val name: String, private val input: String) : Function0<String> {

    override fun invoke() = "typedCall:$name: IN / $input"
}
