/*
 * Builds, on invoke, a log line with the response's length only.
 */
package com.prinovo.account

class TypedCallResponsePoolLog (private val name: String, private val response: String) : Function0<String> {

    override fun invoke() = "typedCall:$name: RESPONSE: len=${response.length}"
}
