package com.prinovo.account

import kotlin.jvm.internal.Ref

/**
 * The cast assumes the ref holds a List. Anything else throws ClassCastException when logged.
 */
class FuncPoolPooledLog (private val name: String, private val ref: Ref.ObjectRef<*>) : Function0<String> {

    // The ref holds the list of pooled continuations
    override fun invoke() = "FFuncPool/Pooled: $name (${(ref.element as List<*>).size})"
}
