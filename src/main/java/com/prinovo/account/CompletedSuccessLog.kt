/*
 * Produces, when invoked, the completion log line for a parsed response: function name, success
 * flag and number of continuations being resumed.
 */
package com.prinovo.account

import kotlin.coroutines.Continuation

class CompletedSuccessLog(
    private val functionName: String,
    private val result: Result<IAPBackend.SKUInfoResponse?>,
    private val continuations: MutableList<Continuation<IAPBackend.SKUInfoResponse?>>
) : (() -> String) {
    override fun invoke() =
        "FFuncPool/Completed: $functionName (success=${result.isSuccess}; continuations=${continuations.size})"
}
