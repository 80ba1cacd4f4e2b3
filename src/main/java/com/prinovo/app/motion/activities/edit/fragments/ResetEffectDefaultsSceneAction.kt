/*
 * Returns a copy of the element in which the effect at a position has its parameters rebuilt from
 * the effect's declared defaults. Other fields of that reference are kept, and the reset is logged
 * with the position.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.userparam.defaultKeyableUserParameterValue
import com.prinovo.app.motion.scene.visualEffectAtPosition
import com.prinovo.app.motion.scene.visualeffect.VisualEffect
import app.motion.ui.SceneEditCommitter

internal class ResetEffectDefaultsSceneAction(val id: Long, val position: Int, val effect: VisualEffect) : Function2<Scene, SceneElement, SceneElement> {
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        // The entry is stored under the passed id, not under the reference's instanceId. The
        // caller must therefore pass the id the effect is already keyed by.
        return el.copy(
            visualEffects = el.visualEffects + (id to el.visualEffectAtPosition(position).copy(
                parameters = effect.parameters.mapNotNull { d ->
                    d.defaultKeyableUserParameterValue?.let {d.name to it}}.toMap()
            ))).also { newEl ->
            SceneEditCommitter.logEffectEdit(newEl, "resetToDefaults", position = position)
        }
    }

}
