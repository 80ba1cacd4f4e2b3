/*
 * Declares the settings an effect or live shape exposes through the sealed UserParameter, along
 * with the value an element stores for each one. KeyableUserParameterValue holds one keyable field
 * per value kind plus a plain int and bool. defaultKeyableUserParameterValue fills in only the
 * field of the parameter's kind, using the one-argument constructors. valueAtTime samples every
 * keyable field at a single time into a UserParameterValue. format renders slider numbers for
 * display.
 */
package com.prinovo.app.motion.scene.userparam

import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.KeyableFloat
import com.prinovo.app.motion.scene.KeyableQuaternion
import com.prinovo.app.motion.scene.KeyableSolidColor
import com.prinovo.app.motion.scene.KeyableVector2D
import com.prinovo.app.motion.scene.Quaternion
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.app.motion.scene.Vector4D
import com.prinovo.app.motion.scene.keyable
import com.prinovo.app.motion.scene.valueAtTime
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Picks how format writes a slider or spinner value.
 */
enum class SliderType { NUMBER, PERCENT, ANGLE }

/** What a point parameter means: a position, a size, or an offset from something else. */
enum class PointType { POSITION, SIZE, OFFSET }

/** One option of a selector parameter; [value] is what is stored. */
data class ChoiceInfo(val label: String, val value: Int)

/** A setting of an effect or a live shape, as the effect or shape declares it. */
sealed class UserParameter {
    abstract val name: String
    abstract val label: String

    data class Slider(override val name: String, override val label: String, val minValue: Float, val maxValue: Float, val defaultValue: Float, val sliderType: SliderType = SliderType.NUMBER) : UserParameter()
    data class Spinner(override val name: String, override val label: String, val minValue: Float, val maxValue: Float, val defaultValue: Float, val sliderType: SliderType = SliderType.NUMBER) : UserParameter()
    /**
     * The offset bounds default to infinities, which places no limit in either direction; step
     * defaults to 1.
     */
    data class Point(override val name: String, override val label: String, val defaultValue: Vector2D, val pointType: PointType = PointType.POSITION, val minOffset: Vector2D = Vector2D(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY), val maxOffset: Vector2D = Vector2D(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY), val step: Float = 1f) : UserParameter()
    data class HueDisc(override val name: String, override val label: String, val defaultValue: Vector3D) : UserParameter()
    data class Selector(override val name: String, override val label: String, val choices: List<ChoiceInfo>, val defaultValue: Int) : UserParameter()
    data class Color(override val name: String, override val label: String, val defaultValue: SolidColor) : UserParameter()
    data class Switch(override val name: String, override val label: String, val defaultValue: Boolean) : UserParameter()
    data class Orientation(override val name: String, override val label: String, val defaultValue: Quaternion) : UserParameter()
    data class Vec3D(override val name: String, override val label: String, val defaultValue: Vector3D) : UserParameter()
}

/** The value a new effect or shape starts with for this parameter. */
val UserParameter.defaultKeyableUserParameterValue: KeyableUserParameterValue?
    get() = when (this) {
        is UserParameter.Slider -> KeyableUserParameterValue(defaultValue)
        is UserParameter.Spinner -> KeyableUserParameterValue(defaultValue)
        is UserParameter.Point -> KeyableUserParameterValue(defaultValue)
        is UserParameter.HueDisc -> KeyableUserParameterValue(defaultValue)
        is UserParameter.Selector -> KeyableUserParameterValue(defaultValue)
        is UserParameter.Color -> KeyableUserParameterValue(defaultValue)
        is UserParameter.Switch -> KeyableUserParameterValue(defaultValue)
        is UserParameter.Orientation -> KeyableUserParameterValue(defaultValue)
        is UserParameter.Vec3D -> KeyableUserParameterValue(defaultValue)
    }

/** A slider value as shown to the user. */
fun format(sliderType: SliderType, value: Float): String = when (sliderType) {
    // Scales by 100 and rounds to the nearest whole number, e.g. 0.256 gives "26%".
    SliderType.PERCENT -> "${(value * 100f).roundToInt()}%"
    // One decimal in the device locale, so the decimal mark may be a comma, e.g. 12.34 gives
    // "12.3°" in an English locale.
    SliderType.ANGLE -> String.format(Locale.getDefault(), "%.1f°", value)
    // Two decimals in the device locale, e.g. 0.5 gives "0.50".
    SliderType.NUMBER -> String.format(Locale.getDefault(), "%.2f", value)
}

/**
 * The value of one parameter on an element. A parameter uses only the field of its kind; the
 * others keep their defaults.
 */
data class KeyableUserParameterValue(
    val floatValue: Keyable<Float> = KeyableFloat.ZERO,
    val colorValue: Keyable<SolidColor> = KeyableSolidColor.WHITE,
    val vec2DValue: Keyable<Vector2D> = KeyableVector2D.ZERO,
    val vec3DValue: Keyable<Vector3D> = DEFAULT_VEC3,
    val vec4DValue: Keyable<Vector4D> = DEFAULT_VEC4,
    val quatValue: Keyable<Quaternion> = KeyableQuaternion.IDENTITY,
    val orientationValue: Keyable<Quaternion> = KeyableQuaternion.IDENTITY,
    val intValue: Int = 0,
    val boolValue: Boolean = false,
) {
    /**
     * Each of these constructors wraps its value with keyable into one field, and all other fields
     * keep their defaults.
     */
    constructor(v: Float) : this(floatValue = keyable(v))
    constructor(v: SolidColor) : this(colorValue = keyable(v))
    constructor(v: Vector2D) : this(vec2DValue = keyable(v))
    constructor(v: Vector3D) : this(vec3DValue = keyable(v))
    constructor(v: Vector4D) : this(vec4DValue = keyable(v))
    /**
     * A Quaternion goes into quatValue, so an Orientation parameter's default is stored there; no
     * constructor here fills orientationValue.
     */
    constructor(v: Quaternion) : this(quatValue = keyable(v))
    /**
     * Selector defaults land in intValue, and Switch defaults land in boolValue through the next
     * constructor.
     */
    constructor(v: Int) : this(intValue = v)
    constructor(v: Boolean) : this(boolValue = v)

    /**
     * Every keyable field is sampled at the same time, whatever kind the parameter is. intValue
     * and boolValue have no keyframes and are copied as they are.
     */
    fun valueAtTime(time: Float) = UserParameterValue(
        floatValue.valueAtTime(time), colorValue.valueAtTime(time), vec2DValue.valueAtTime(time),
        vec3DValue.valueAtTime(time), vec4DValue.valueAtTime(time), quatValue.valueAtTime(time),
        orientationValue.valueAtTime(time), intValue, boolValue
    )

    companion object {
        // These are shared default instances for the vector fields, which are used in the
        // constructor's default arguments.
        private val DEFAULT_VEC3 = keyable(Vector3D())
        private val DEFAULT_VEC4 = keyable(Vector4D())
        // This must stay below DEFAULT_VEC3 and DEFAULT_VEC4. The companion's fields are set in
        // declaration order, so building DEFAULT earlier would read them before they are set.
        val DEFAULT = KeyableUserParameterValue()
    }
}

/** A parameter value at one time. */
data class UserParameterValue(
    val floatValue: Float = 0f,
    val colorValue: SolidColor = SolidColor.WHITE,
    val vec2DValue: Vector2D = Vector2D.ZERO,
    val vec3DValue: Vector3D = Vector3D(),
    val vec4DValue: Vector4D = Vector4D(),
    val quatValue: Quaternion = Quaternion.IDENTITY,
    val orientationValue: Quaternion = Quaternion.IDENTITY,
    val intValue: Int = 0,
    val boolValue: Boolean = false,
)
