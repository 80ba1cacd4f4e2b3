/*
 * Renders a preset as one comma-separated row of five double-quoted fields: effect id, localized
 * effect name, preset id, label and short code.
 */
package com.prinovo.app.motion.scene.visualeffect

import app.ads.AppHolder
import app.localization.localize

class PresetLine(
    private val preset: EffectPreset,
    private val effect: VisualEffect?
) : () -> String {
    override fun invoke() : String {
        return buildString {
            append('"')
            append(preset.effectId)
            append("\",\"")
            // When effect is null, the null is appended and the field holds the text null.
            append(effect?.let { it.localizedStrings.localize(AppHolder.getApp().applicationContext, it.name) })
            append("\",\"")
            append(preset.id)
            append("\",\"")
            append(preset.label)
            append("\",\"")
            append(preset.shortCode)
            append('"')
        }
    }
}
