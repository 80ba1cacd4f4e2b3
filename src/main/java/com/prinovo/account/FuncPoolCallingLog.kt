/*
 * Builds, only when invoked, the log line announcing a named call.
 */
package com.prinovo.account

class FuncPoolCallingLog (private val name: String) : Function0<String> {

    override fun invoke() = "FFuncPool/Calling: $name"
}
