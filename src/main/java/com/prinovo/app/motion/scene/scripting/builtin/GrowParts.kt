/*
 * Looks up the effect's "progress" and "depth" values at the script time, with 0 when either is
 * missing, then rebuilds the element so that only children at the matching depth get a uniform
 * scale.
 */
package com.prinovo.app.motion.scene.scripting.builtin

import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.mapChildrenWithDepth
import com.prinovo.app.motion.scene.scaledBy
import com.prinovo.app.motion.scene.scripting.ScriptEnv
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import kotlin.math.roundToInt

/**
 * Grow Parts effect.
 * Scales the children at the target depth by a smoothstep of their y position
 * across the band from progress*1000 to (progress+0.1)*1000.
 */
fun script_growParts(el: SceneElement, effectRef: KeyableVisualEffectRef, scriptEnv: ScriptEnv): SceneElement {
    val t = scriptEnv.time
    val progress = effectRef.parameters["progress"]?.floatValue?.let { it.valueAtTime(t) } ?: 0f
    // The depth is rounded to the nearest integer before it is compared with each child's depth,
    // so a keyed value of 1.6 selects depth 2.
    val targetDepth = (effectRef.parameters["depth"]?.floatValue?.valueAtTime(t) ?: 0f).roundToInt()

    return el.mapChildrenWithDepth { depth, child ->
        if (targetDepth == depth) {
            val v = child.transform.valueAtTime(scriptEnv.time).location.y
            val start = progress * 1000.0
            val end = (progress + 0.1) * 1000.0
            // With progress 0.5 the band is 500 to 600, and a child at y 550 gets saturation 0.5
            // and scale 0.5. A child at y 500 or below collapses to scale 0, and one at 600 or
            // above keeps scale 1.
            val saturation = ((v - start) / (end - start)).coerceIn(0.0, 1.0)
            val scale = (saturation * saturation * (3.0 - 2.0 * saturation)).toFloat() // smoothstep
            child.copy(transform = child.transform.scaledBy(scale, scale))
        } else child
    }
}
