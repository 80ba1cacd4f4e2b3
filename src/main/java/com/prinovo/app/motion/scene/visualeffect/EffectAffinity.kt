package com.prinovo.app.motion.scene.visualeffect

import com.prinovo.app.motion.scene.SceneElementType

/**
 * How well [effect] suits the layers whose element types (SceneElementType ordinals) are in
 * [elementTypes]: 2 when it is made for one of them (a drawing effect on a drawing), 1 when it
 * suits any layer, 0 otherwise.
 */
fun affinityFor(effect: VisualEffect, elementTypes: Set<Int>): Int = when (effect.type) {
    EffectType.GENERAL -> 1
    EffectType.DRAWING -> if (SceneElementType.Drawing.ordinal in elementTypes) 2 else 0
    EffectType.TEXT -> 0
}
