/*
 * Returns a copy of the element with a second copy of the effect at a position. The copy keeps
 * every field but takes a new instance id, which is added to the map and the order list, and the
 * edit is logged with the position.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.visualEffectAtPosition
import com.prinovo.app.motion.scene.visualeffect.nextEffectInstanceId
import app.motion.ui.SceneEditCommitter
import kotlin.math.max

internal class DuplicateEffectSceneAction(val position: Int) : Function2<Scene, SceneElement, SceneElement> {
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        // This uses the same id rule as adding: one past the largest key, or
        // nextEffectInstanceId() if larger. For example, keys {2, 4} with a next id of 9 give 9.
        val id = max((el.visualEffects.keys.maxOrNull() ?: 0L) + 1, nextEffectInstanceId())
        return el.copy(
            visualEffects = el.visualEffects + (id to el.visualEffectAtPosition(position).copy(
                instanceId = id)),
            visualEffectOrder = el.visualEffectOrder + id).also { newEl ->
            SceneEditCommitter.logEffectEdit(newEl, "duplicate", position)
        }
    }

}
