/*
 * Constant debug message reporting that the player thread has exited.
 */
package com.prinovo.app.motion.scene

internal object PlayerThreadExitLog : Function0<String> {
    override fun invoke(): String {
        return "player thread exit"
    }
}
