package com.prinovo.app.motion.scene

import com.prinovo.app.motion.easing.Easing
import com.prinovo.app.motion.easing.LinearEasing
import com.prinovo.app.motion.scene.animators.Animator
import com.prinovo.app.motion.scene.serializer.MalformedSceneException

/**
 * One value at one time. Times are fractions of the owning element's length (0 at its start, 1 at
 * its end); [easing] is the curve of the segment that ends at this keyframe.
 */
data class Keyframe<T>(
    val value: T,
    val time: Float,
    val easing: Easing = LinearEasing,
    val smoothing: Smoothing = Smoothing.None,
)

/**
 * A value that may change over time. Unkeyed, it holds its value in keyframes[0]; keyed, it
 * interpolates between its keyframes, which are sorted by time. There is always at least one
 * keyframe.
 */
interface Keyable<T> {
    val keyed: Boolean
    val keyframes: List<Keyframe<T>>
    val animators: List<Animator<T>>

    fun interp(v1: T, v2: T, p: Float): T
    fun copyWith(keyframes: List<Keyframe<T>>, keyed: Boolean, animators: List<Animator<T>>): Keyable<T>
}

data class KeyableVector2D(override val keyed: Boolean, override val keyframes: List<Keyframe<Vector2D>>, override val animators: List<Animator<Vector2D>>) : Keyable<Vector2D>, OptionalKeyableVector2D {
    override fun interp(v1: Vector2D, v2: Vector2D, p: Float) = v1 + (v2 - v1) * p
    override fun copyWith(keyframes: List<Keyframe<Vector2D>>, keyed: Boolean, animators: List<Animator<Vector2D>>) = copy(keyed, keyframes, animators)

    companion object {
        val ZERO = keyable(Vector2D.ZERO)
        val ONE = keyable(Vector2D.ONE)
    }
}

data class KeyableVector3D(override val keyed: Boolean, override val keyframes: List<Keyframe<Vector3D>>, override val animators: List<Animator<Vector3D>>) : Keyable<Vector3D> {
    override fun interp(v1: Vector3D, v2: Vector3D, p: Float) = v1 + (v2 - v1) * p
    override fun copyWith(keyframes: List<Keyframe<Vector3D>>, keyed: Boolean, animators: List<Animator<Vector3D>>) = copy(keyed, keyframes, animators)
}

data class KeyableVector4D(override val keyed: Boolean, override val keyframes: List<Keyframe<Vector4D>>, override val animators: List<Animator<Vector4D>>) : Keyable<Vector4D> {
    override fun interp(v1: Vector4D, v2: Vector4D, p: Float) = v1 + (v2 - v1) * p
    override fun copyWith(keyframes: List<Keyframe<Vector4D>>, keyed: Boolean, animators: List<Animator<Vector4D>>) = copy(keyed, keyframes, animators)
}

/** A tangent handle of a knot: a KeyableVector2D, or NONE when the knot has no handle there. */
sealed interface OptionalKeyableVector2D {
    object NONE : OptionalKeyableVector2D
}

fun keyable(v: Float) = KeyableFloat(false, listOf(Keyframe(v, 0f)), emptyList())
fun keyable(v: Double) = KeyableDouble(false, listOf(Keyframe(v, 0f)), emptyList())
fun keyable(v: Vector2D) = KeyableVector2D(false, listOf(Keyframe(v, 0f)), emptyList())
fun keyable(v: Vector3D) = KeyableVector3D(false, listOf(Keyframe(v, 0f)), emptyList())
fun keyable(v: Vector4D) = KeyableVector4D(false, listOf(Keyframe(v, 0f)), emptyList())
fun keyable(v: SolidColor) = KeyableSolidColor(false, listOf(Keyframe(v, 0f)), emptyList())
fun keyable(v: Quaternion) = KeyableQuaternion(false, listOf(Keyframe(v, 0f)), emptyList())

fun keyable(v: CompoundCubicBSpline) = KeyableCompoundCubicBSpline(v.contours.map { c ->
    KeyableCubicBSpline(c.knots.map { k ->
        KeyableCBKnot(keyable(k.p), k.curveIn?.let { keyable(it) } ?: OptionalKeyableVector2D.NONE, k.curveOut?.let { keyable(it) } ?: OptionalKeyableVector2D.NONE)
    }, c.closed, c.exclude)
})

/** The value at [time] (a fraction of the element's length), eased between the keyframes around it. */
fun <T> Keyable<T>.valueAtTime(time: Float): T {
    if (!keyed || keyframes.size == 1) return keyframes[0].value
    val next = keyframes.indexOfFirst { it.time > time }
    if (next == 0) return keyframes[0].value
    if (next < 0) return keyframes.last().value
    val a = keyframes[next - 1]
    val b = keyframes[next]
    val p = (time - a.time) / (b.time - a.time)
    return interp(a.value, b.value, b.easing.apply(p))
}

/** The keyframes, or none when the value is not keyed. */
fun <T> Keyable<T>.getKeyframesIfKeyed(): List<Keyframe<T>> = if (keyed) keyframes else emptyList()

/** A fraction of the element's length that is half a frame of the scene long. */
private fun halfFrame(scene: Scene, element: SceneElement): Float =
    50000f / scene.framesPerHundredSeconds / (element.endTime - element.startTime).coerceAtLeast(1)

/**
 * Sets the value at [fractionalTime]. Unkeyed, the single value is replaced; keyed, the keyframe
 * on that frame of the scene gets the value, or a new keyframe is added there.
 */
@Suppress("UNCHECKED_CAST")
fun <T, K : Keyable<T>> K.copyWithValueForTime(scene: Scene, element: SceneElement, fractionalTime: Float, value: T): K {
    if (!keyed) return copyWith(listOf(keyframes[0].copy(value = value, time = 0f)), false, animators) as K
    val eps = halfFrame(scene, element)
    val at = keyframes.indexOfFirst { kotlin.math.abs(it.time - fractionalTime) < eps }
    val newKeyframes = if (at >= 0) {
        keyframes.toMutableList().also { it[at] = it[at].copy(value = value) }
    } else {
        (keyframes + Keyframe(value, fractionalTime)).sortedBy { it.time }
    }
    return copyWith(newKeyframes, true, animators) as K
}

/** Sets the value at [fractionalTime] to [f] of the value there. */
fun <T, K : Keyable<T>> K.copyWithComputedValueForTime(scene: Scene, element: SceneElement, fractionalTime: Float, f: (T) -> T): K =
    copyWithValueForTime(scene, element, fractionalTime, f(valueAtTime(fractionalTime)))

/** Adds a keyframe holding the current value at [fractionalTime]; an unkeyed value becomes keyed. */
@Suppress("UNCHECKED_CAST")
fun <T, K : Keyable<T>> K.copyAddingNewKeyframe(scene: Scene, element: SceneElement, fractionalTime: Float): K {
    if (!keyed) return copyWith(listOf(Keyframe(keyframes[0].value, fractionalTime)), true, animators) as K
    return copyWithValueForTime(scene, element, fractionalTime, valueAtTime(fractionalTime))
}

/** Every keyframe with [easing]. */
fun <T> Keyable<T>.copyWithEasingToAllKeyframe(easing: Easing): Keyable<T> =
    copyWith(keyframes.map { it.copy(easing = easing) }, keyed, animators)

/** The same keyframes at the times [f] gives. */
fun <T> Keyable<T>.copyWithKeyframeTimes(f: (Float) -> Float): Keyable<T> =
    if (!keyed) this else copyWith(keyframes.map { it.copy(time = f(it.time)) }.sortedBy { it.time }, keyed, animators)

/** The last keyframe before [time] and the first at or after it; either is null when there is none. */
fun <T> closestSurroundingTime(keyable: Keyable<T>, time: Float): Pair<Keyframe<T>?, Keyframe<T>?> {
    val kfs = keyable.getKeyframesIfKeyed()
    return kfs.lastOrNull { it.time < time } to kfs.firstOrNull { it.time >= time }
}

fun OptionalKeyableVector2D.optionalValueAtTime(time: Float): Vector2D? = (this as? KeyableVector2D)?.valueAtTime(time)

fun OptionalKeyableVector2D.copyWithComputedOptionalValueForTime(scene: Scene, element: SceneElement, fractionalTime: Float, f: (Vector2D) -> Vector2D): OptionalKeyableVector2D =
    (this as? KeyableVector2D)?.copyWithComputedValueForTime(scene, element, fractionalTime, f) ?: this

/** Scales the value, keyframes included. */
infix fun KeyableFloat.scaleBy(factor: Float) = copy(keyframes = keyframes.map { it.copy(value = it.value * factor) })

/** The smoothing that [Smoothing.serializeToString] wrote. */
fun smoothingFromSerializedString(s: String): Smoothing =
    Smoothing.values().firstOrNull { it.serializeToString() == s } ?: throw MalformedSceneException("Unknown smoothing '$s'")
