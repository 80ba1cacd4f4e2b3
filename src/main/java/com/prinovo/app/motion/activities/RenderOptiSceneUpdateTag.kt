/*
 * Supplies a fixed log message for scene updates, built only when invoked.
 */
package com.prinovo.app.motion.activities

@Suppress("OVERRIDE_BY_INLINE")
internal object RenderOptiSceneUpdateTag : Function0<String> {


    override inline fun invoke() = "RenderOPTI onSceneUpdate"
}
