/*
 * Produces, when invoked, a completion log line with function name, success flag and waiter count.
 */
package com.prinovo.account

class CompletedTaskErrorLog(
    private val functionName: String,
    private val result: Result<Any?>,
    private val continuations: List<*>
) : (() -> String) {
    override fun invoke() =
        "FFuncPool/Completed: $functionName (success=${result.isSuccess}; continuations=${continuations.size})"
}
