/*
 * Log message comparing a scene's modified time with an element's nested scene modified time,
 * written as scene>nested.
 */
package com.prinovo.app.motion.activities

import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement

class ScenePairLog(private val scene: Scene, private val element: SceneElement) : () -> String {
    override fun invoke(): String {
        return "askUpdateLinkedProjects: ${scene.modifiedTime}>${element.nestedScene.modifiedTime}"
    }
}
