/*
 * Builds a grid-rendering debug message from scale, line width, alpha and spacing, plus the
 * player's viewport and scene size.
 */
package com.prinovo.app.motion.scene

internal class RenderGridLog(val scale: Float, val lineWidth: Float, val gridAlpha: Float, val player: ScenePlayer, val gridSpacing: Float) : Function0<String> {
    override fun invoke(): String {
        // The viewport sizes are labelled screenWidth/Height, and the last value is
        // lineWidth/gridSpacing, so 2 over 20 gives 0.1.
        return "RenderGrid: scale=$scale lineWidth=$lineWidth gridAlpha=$gridAlpha gctx.screenWidth=${player.gctx.viewportWidth} gctx.screenHeight=${player.gctx.viewportHeight} scene=${player.scene.width}x${player.scene.height} lineWidth/gridSpacing=${lineWidth / gridSpacing}"
    }
}
