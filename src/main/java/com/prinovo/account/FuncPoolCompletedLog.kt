/*
 * Builds, on invoke, a completion log line with the result's success flag and continuation count.
 */
package com.prinovo.account

import kotlin.Result

class FuncPoolCompletedLog (private val name: String, private val result: Result<*>, private val continuations: List<*>) : Function0<String> {

    override fun invoke() = "FFuncPool/Completed: $name (success=${result.isSuccess}; continuations=${continuations.size})"
}
