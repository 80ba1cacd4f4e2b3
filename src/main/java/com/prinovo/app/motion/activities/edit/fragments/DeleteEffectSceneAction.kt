/*
 * Returns a copy of the element with the given id dropped from both the effect map and the order
 * list, so the two stay in step. The edit is logged with that id.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import app.motion.ui.SceneEditCommitter

internal class DeleteEffectSceneAction(val id: Long) : Function2<Scene, SceneElement, SceneElement> {
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        return el.copy(visualEffects = el.visualEffects - id,
            visualEffectOrder = el.visualEffectOrder - id).also { newEl ->
            SceneEditCommitter.logEffectEdit(newEl, "deleteButton", effectId = id)
        }
    }
}
