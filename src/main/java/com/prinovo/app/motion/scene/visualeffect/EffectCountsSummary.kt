/*
 * Produces a one-line tally of an effect list, walking the list once per figure. The deprecated,
 * internal and experimental counts can overlap. Drawing, text and usable count only effects
 * carrying none of those flags, so drawing plus text never exceeds usable.
 */
package com.prinovo.app.motion.scene.visualeffect

class EffectCountsSummary(
    private val allEffects: List<VisualEffect>
) : () -> String {
    override fun invoke(): String {
        return "total=${allEffects.size} " +
                "deprecated=${allEffects.count { it.deprecated }} " +
                "internal=${allEffects.count { it.internal }} " +
                "experimental=${allEffects.count { it.experimental }} " +
                "drawing=${allEffects.count { it.type == EffectType.DRAWING && !it.internal && !it.experimental && !it.deprecated }} " +
                "text=${allEffects.count { it.type == EffectType.TEXT && !it.internal && !it.experimental && !it.deprecated }} " +
                "usable=${allEffects.count { !it.internal && !it.experimental && !it.deprecated }}"
    }
}
