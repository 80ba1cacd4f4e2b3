/*
 * Constant debug message marking entry into the release sequence.
 */
package com.prinovo.app.motion.scene

internal object ReleaseInLog : Function0<String> {
    override fun invoke(): String {
        return "release IN"
    }
}
