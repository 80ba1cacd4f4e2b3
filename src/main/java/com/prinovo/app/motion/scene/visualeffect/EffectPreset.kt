package com.prinovo.app.motion.scene.visualeffect

import app.net.logDebug
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import kotlin.math.roundToInt

/** Which end of the layer a preset's keyframes keep their distance to in milliseconds, or STRETCH to scale with the layer. */
enum class EffectPresetTiming { START, END, STRETCH }

/**
 * Saved values of one effect: [properties] were keyed on a layer [timescale] milliseconds long.
 */
data class EffectPreset(
    val id: String,
    val effectId: String,
    val label: String,
    val shortCode: String,
    val properties: Map<String, KeyableUserParameterValue>,
    val timing: EffectPresetTiming,
    val timescale: Int,
)

/** A fractional time of a preset as milliseconds on its own layer. */
fun Float.toPresetMillis(presetDuration: Int): Int = (this * presetDuration).roundToInt()

/** The preset's values with their keyframe times moved onto a layer [duration] milliseconds long. */
fun Map<String, KeyableUserParameterValue>.adjustForTiming(timing: EffectPresetTiming, presetDuration: Int, duration: Int): Map<String, KeyableUserParameterValue> {
    fun adjust(t: Float): Float {
        val updated = when (timing) {
            EffectPresetTiming.START -> t * presetDuration / duration
            EffectPresetTiming.END -> 1f - (1f - t) * presetDuration / duration
            EffectPresetTiming.STRETCH -> t
        }
        logDebug(AdjustForTimingLog(timing, t, updated, presetDuration))
        return updated
    }
    fun <T> Keyable<T>.retimed(): Keyable<T> =
        if (!keyed || duration <= 0) this else copyWith(keyframes.map { it.copy(time = adjust(it.time)) }, keyed, animators)
    return mapValues { (_, v) ->
        v.copy(floatValue = v.floatValue.retimed(), colorValue = v.colorValue.retimed(), vec2DValue = v.vec2DValue.retimed(),
            vec3DValue = v.vec3DValue.retimed(), vec4DValue = v.vec4DValue.retimed(), quatValue = v.quatValue.retimed(),
            orientationValue = v.orientationValue.retimed())
    }
}
