/*
 * Debug-logs candidate presets under the PresetCode tag, joining their short codes with commas,
 * e.g. "Candidate! a,b".
 */
package com.prinovo.app.motion.scene.visualeffect

import app.net.logDebugTag
object PresetListLogger : (List<EffectPreset>) -> Unit {
    override fun invoke(candidates: List<EffectPreset>) {
        logDebugTag("PresetCode") { "Candidate! ${candidates.joinToString(",") { it.shortCode }}" }
    }
}
