/*
 * Builds a seek message for when pendingRenderFrame advances to the target frame because all
 * textures are available.
 */
package com.prinovo.app.motion.scene

internal class SeekAdvancedLog(val player: ScenePlayer, val frame: Int) : Function0<String> {
    override fun invoke(): String {
        return "seek [renderThread]: pendingRenderFrame=${player.pendingRenderFrame}->$frame (textures available)"
    }
}
