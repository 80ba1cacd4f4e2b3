/*
 * Produces, when invoked, a log line with the function name and current waiter count; the holder
 * must contain a List.
 */
package com.prinovo.account

import kotlin.jvm.internal.Ref

class PooledLog(
    private val functionName: String,
    private val inFlightRefs: Ref.ObjectRef<*>
) : (() -> String) {
    override fun invoke() = "FFuncPool/Pooled: $functionName (${(inFlightRefs.element as List<*>).size})"
}
