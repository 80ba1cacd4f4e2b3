/*
 * Returns a copy of the element with one new visual effect, and logs the change as "add". The new
 * reference starts from the effect's declared parameter defaults. An optional preset then lays its
 * timed values over those defaults. The new id goes into both the effect map and the order list.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.userparam.defaultKeyableUserParameterValue
import com.prinovo.app.motion.scene.visualeffect.EffectPreset
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import com.prinovo.app.motion.scene.visualeffect.VisualEffect
import com.prinovo.app.motion.scene.visualeffect.adjustForTiming
import com.prinovo.app.motion.scene.visualeffect.nextEffectInstanceId
import app.motion.ui.SceneEditCommitter
import kotlin.math.max

internal class AddEffectToElementAction(val effect: VisualEffect, val preset: EffectPreset?) : Function2<Scene, SceneElement, SceneElement> {
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        // The id is one past the largest existing key, raised to nextEffectInstanceId() if that is
        // larger. For example, keys {3, 7} with a next id of 5 give max(8, 5) = 8, and no effects
        // give max(1, next id).
        val id = max((el.visualEffects.keys.maxOrNull() ?: 0L) + 1, nextEffectInstanceId())
        var fx = KeyableVisualEffectRef(
            effect.id, id,
            effect.parameters.mapNotNull { d ->
                d.defaultKeyableUserParameterValue?.let {d.name to it}}.toMap(),
            expanded = true)
        // Preset values are added after the defaults, so they win on a shared parameter name.
        // Their timing is fitted to the element's duration, endTime minus startTime.
        if(preset != null) {
            fx = fx.copy(parameters = fx.parameters + preset.properties.adjustForTiming(
                preset.timing,
                preset.timescale,
                el.endTime - el.startTime
            ))
        }
        return el.copy(visualEffects = el.visualEffects + (id to fx),
            visualEffectOrder = el.visualEffectOrder + id).also { newEl ->
            SceneEditCommitter.logEffectEdit(newEl, "add")
        }
    }
}
