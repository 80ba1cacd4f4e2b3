/*
 * Constant debug message supplier for a scene change notification.
 */
package com.prinovo.app.motion.scene

internal object SceneChangeLog : Function0<String> {
    override fun invoke(): String {
        return "onSceneChange"
    }
}
