/*
 * Builds, on invoke, the same completion line as FuncPoolCompletedLog: success flag and
 * continuation count.
 */
package com.prinovo.account

import kotlin.Result

class FuncPoolCompletedSuccessLog (private val name: String, private val result: Result<*>, private val continuations: List<*>) : Function0<String> {

    override fun invoke() = "FFuncPool/Completed: $name (success=${result.isSuccess}; continuations=${continuations.size})"
}
