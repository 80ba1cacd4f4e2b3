package com.prinovo.app.motion.scene

import android.graphics.Matrix

/**
 * Where an element is drawn: its content is moved so that [pivot] is at the origin, scaled,
 * rotated by [rotation] degrees and moved to [location].
 */
data class Transform(
    val location: Vector3D = Vector3D(),
    val pivot: Vector2D = Vector2D.ZERO,
    val scale: Vector2D = Vector2D.ONE,
    val rotation: Float = 0f,
    val opacity: Float = 1f,
) {
    /** The 2D mapping from element space to scene space. */
    val matrix: Matrix
        get() = Matrix().apply {
            setTranslate(-pivot.x, -pivot.y)
            postScale(scale.x, scale.y)
            postRotate(rotation)
            postTranslate(location.x, location.y)
        }

    companion object {
        val IDENTITY = Transform()
    }
}

data class KeyableTransform(
    val location: Keyable<Vector3D> = keyable(Vector3D()),
    val pivot: Keyable<Vector2D> = KeyableVector2D.ZERO,
    val scale: Keyable<Vector2D> = KeyableVector2D.ONE,
    val rotation: Keyable<Float> = KeyableFloat.ZERO,
    val opacity: Keyable<Float> = KeyableFloat.ONE,
) {
    companion object {
        val IDENTITY = KeyableTransform()
    }
}

fun KeyableTransform.valueAtTime(time: Float) = Transform(
    location.valueAtTime(time), pivot.valueAtTime(time), scale.valueAtTime(time),
    rotation.valueAtTime(time), opacity.valueAtTime(time)
)

/** The transform held still: every part unkeyed. */
fun Transform.asKeyable() = KeyableTransform(keyable(location), keyable(pivot), keyable(scale), keyable(rotation), keyable(opacity))

private fun <T> Keyable<T>.mapValues(f: (T) -> T): Keyable<T> = copyWith(keyframes.map { it.copy(value = f(it.value)) }, keyed, animators)

/** Moved by (dx, dy) at every keyframe. */
fun KeyableTransform.translatedBy(dx: Float, dy: Float) = copy(location = location.mapValues { Vector3D(it.x + dx, it.y + dy, it.z) })

fun KeyableTransform.translatedBy(d: Vector2D) = translatedBy(d.x, d.y)

/** Scale multiplied by (sx, sy) at every keyframe. */
fun KeyableTransform.scaledBy(sx: Float, sy: Float) = copy(scale = scale.mapValues { Vector2D(it.x * sx, it.y * sy) })

/** Location multiplied by (sx, sy) at every keyframe, as when the scene is scaled about its origin. */
fun KeyableTransform.locationScaledBy(sx: Float, sy: Float) = copy(location = location.mapValues { Vector3D(it.x * sx, it.y * sy, it.z) })

fun KeyableTransform.locationScaledBy(s: Vector2D) = locationScaledBy(s.x, s.y)
