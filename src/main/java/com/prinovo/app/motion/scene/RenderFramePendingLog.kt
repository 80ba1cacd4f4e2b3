/*
 * Builds a renderFrame message showing pendingRenderFrame, read when invoked, then the requested
 * frame, as old->new.
 */
package com.prinovo.app.motion.scene

internal class RenderFramePendingLog(val player: ScenePlayer, val frame: Int) : Function0<String> {
    override fun invoke(): String {
        return "renderFrame: pendingRenderFrame=${player.pendingRenderFrame}->$frame"
    }
}
