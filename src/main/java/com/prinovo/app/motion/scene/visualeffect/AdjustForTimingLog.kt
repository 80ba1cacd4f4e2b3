/*
 * Builds a log line, on demand, showing a timing's name and a value's change, plus the original
 * value passed through toPresetMillis and suffixed with ms.
 */
package com.prinovo.app.motion.scene.visualeffect

class AdjustForTimingLog(
    private val actualTiming: EffectPresetTiming,
    private val original: Float,
    private val updated: Float,
    private val presetDuration: Int
) : () -> String {
    override fun invoke(): String {
        return "adjustForTiming: ${actualTiming.name}:  $original -> $updated" +
                "  //  " + original.toPresetMillis(presetDuration) + "ms"
    }
}
