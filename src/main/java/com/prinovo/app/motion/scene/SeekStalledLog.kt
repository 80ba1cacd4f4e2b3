/*
 * Builds a seek message for when pendingRenderFrame does not advance to the target because not all
 * textures are available.
 */
package com.prinovo.app.motion.scene

internal class SeekStalledLog(val player: ScenePlayer, val frame: Int) : Function0<String> {
    override fun invoke(): String {
        return "seek [renderThread]: pendingRenderFrame=${player.pendingRenderFrame} (did not advance to $frame; textures not all available)"
    }
}
