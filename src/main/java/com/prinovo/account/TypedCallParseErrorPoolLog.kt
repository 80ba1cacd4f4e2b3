/*
 * Builds, on invoke, a log line naming a call's parse error.
 */
package com.prinovo.account

class TypedCallParseErrorPoolLog (private val name: String, private val error: Throwable) : Function0<String> {

    override fun invoke() = "typedCall:$name: Parse error! $error"
}
