/*
 * Exposes a preset's effect id as a reusable function value.
 */
package com.prinovo.app.motion.scene.visualeffect

object EffectIdSelector : (EffectPreset) -> String {
    override fun invoke(it: EffectPreset): String = it.effectId
}
