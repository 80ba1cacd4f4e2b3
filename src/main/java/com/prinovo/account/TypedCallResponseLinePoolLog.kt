/*
 * Builds one numbered response line; index 7 is padded to "   7" so numbers align.
 */
package com.prinovo.account

class TypedCallResponseLinePoolLog (private val name: String, private val index: Int, private val line: String) : Function0<String> {

    override fun invoke() = "typedCall:$name: RESPONSE: ${index.toString().padStart(4)}: $line"
}
