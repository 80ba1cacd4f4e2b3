/*
 * Supplies the constant "onCreate" string through a Function0, built only when invoked.
 */
package com.prinovo.app.motion.activities

@Suppress("OVERRIDE_BY_INLINE")
internal object OnCreateLogTag : Function0<String> {

    override inline fun invoke() = "onCreate"
}
