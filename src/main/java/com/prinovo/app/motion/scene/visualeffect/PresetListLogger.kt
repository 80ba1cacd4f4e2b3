package com.prinovo.app.motion.scene.visualeffect

import app.net.logDebugTag
object PresetListLogger : (List<PresetInfo>) -> Unit {
    override fun invoke(candidates: List<PresetInfo>) {
        // Codes are comma-joined; an empty list logs just "Candidate! ".
        logDebugTag("PresetCode") { "Candidate! ${candidates.joinToString(",") { it.code }}" }
    }
}
