/*
 * Emits an Android string-resource entry for a preset, keyed by a name derived from its label.
 */
package com.prinovo.app.motion.scene.visualeffect

import java.util.Locale

class PresetStringResource(
    private val preset: EffectPreset
) : () -> String {
    override fun invoke(): String {
        // Spaces become underscores before filtering, so "Fade In!" yields "fade_in".
        val resourceName = preset.label
            .replace(" ", "_").lowercase(Locale.ROOT)
            .replace("[^A-Za-z0-9_]".toRegex(), "")
        return "<string name=\"effectpreset_$resourceName\">${preset.label}</string>"
    }
}
