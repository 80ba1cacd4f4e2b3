/*
 * Constant text for a timed-out wait while releasing a ScenePlayer.
 */
package com.prinovo.app.motion.scene

internal object ReleaseTimeoutLog : Function0<String> {
    override fun invoke(): String {
        return "Timed out waiting to release ScenePlayer!"
    }
}
