/*
 * Returns a copy of the element in which the effect at a position takes the parameters of the
 * given reference. That effect keeps its instance id and all other fields, and the paste is logged
 * with the position.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.visualEffectAtPosition
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import app.motion.ui.SceneEditCommitter

internal class PasteEffectSettingsSceneAction(val position: Int, val ref: KeyableVisualEffectRef) : Function2<Scene, SceneElement, SceneElement> {
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        // The entry is written back under the effect's own instanceId, and visualEffectOrder is
        // left unchanged.
        return el.copy(
            visualEffects = el.visualEffects + (el.visualEffectAtPosition(position).instanceId to el.visualEffectAtPosition(position).copy(
                parameters = ref.parameters))).also { newEl ->
            SceneEditCommitter.logEffectEdit(newEl, "pasteEffectSettings", position = position)
        }
    }

}
