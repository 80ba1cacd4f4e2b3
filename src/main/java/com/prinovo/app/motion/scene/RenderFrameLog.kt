/*
 * Builds a renderFrame debug message containing the requested frame number.
 */
package com.prinovo.app.motion.scene

internal class RenderFrameLog(val frame: Int) : Function0<String> {
    override fun invoke(): String {
        return "renderFrame: frame=$frame"
    }
}
