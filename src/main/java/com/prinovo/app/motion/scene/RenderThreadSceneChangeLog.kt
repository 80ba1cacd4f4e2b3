/*
 * Constant debug message for handling a scene change on the render thread.
 */
package com.prinovo.app.motion.scene

internal object RenderThreadSceneChangeLog : Function0<String> {
    override fun invoke(): String {
        return "onSceneChange (render thread)"
    }
}
