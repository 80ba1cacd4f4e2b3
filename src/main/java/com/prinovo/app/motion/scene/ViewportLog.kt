/*
 * Builds a viewport debug message from the input rectangle, the player's userPreviewMode read when
 * invoked, and the viewport width and height.
 */
package com.prinovo.app.motion.scene

internal class ViewportLog(val viewportIn: Rectangle, val player: ScenePlayer, val vpWidth: Float, val vpHeight: Float) : Function0<String> {
    override fun invoke(): String {
        return "viewPortIn: $viewportIn;  userPreviewMode: ${player.sceneHolderState.userPreviewMode} w,h=$vpWidth $vpHeight"
    }
}
