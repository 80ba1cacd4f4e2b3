/*
 * Builds a hasAllTexturesForFrame debug message with the raw media time, the adjusted media time
 * and the resulting media frame.
 */
package com.prinovo.app.motion.scene

internal class MediaTimeLog(val mediaTime: Int, val adjMediaTime: Long, val mediaFrame: Int) : Function0<String> {
    override fun invoke(): String {
        return "hasAllTexturesForFrame: mediaTime=$mediaTime adjMediaTime=$adjMediaTime mediaFrame=$mediaFrame"
    }
}
