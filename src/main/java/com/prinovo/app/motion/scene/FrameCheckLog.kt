/*
 * Builds a hasAllTexturesForFrame debug message naming the frame being checked.
 */
package com.prinovo.app.motion.scene

internal class FrameCheckLog(val frame: Int) : Function0<String> {
    override fun invoke(): String {
        return "hasAllTexturesForFrame: CHECK($frame)"
    }
}
