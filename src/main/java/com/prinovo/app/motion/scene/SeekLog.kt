/*
 * Builds a seek debug message naming the requested target frame.
 */
package com.prinovo.app.motion.scene

internal class SeekLog(val frame: Int) : Function0<String> {
    override fun invoke(): String {
        return "seek: frame=$frame"
    }
}
