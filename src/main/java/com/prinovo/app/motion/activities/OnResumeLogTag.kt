/*
 * Supplies the constant "onResume" string through a Function0, built only when invoked.
 */
package com.prinovo.app.motion.activities

@Suppress("OVERRIDE_BY_INLINE")
internal object OnResumeLogTag : Function0<String> {


    override inline fun invoke() = "onResume"
}
