/*
 * Constant debug message marking completion of the release sequence.
 */
package com.prinovo.app.motion.scene

internal object ReleaseOutLog : Function0<String> {
    override fun invoke(): String {
        return "release OUT"
    }
}
