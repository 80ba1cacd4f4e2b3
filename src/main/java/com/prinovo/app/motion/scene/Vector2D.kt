/*
 * Plain float vectors for scene geometry in 2, 3 and 4 dimensions, with component-wise arithmetic
 * and a comma-separated text form. Vector2D can also travel in a Parcel, and the String helpers
 * read the text form back, turning malformed text into null instead of an exception.
 */
package com.prinovo.app.motion.scene

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.sqrt

/** A point or offset in the plane; toString is the project-file form "x,y". */
data class Vector2D(val x: Float = 0f, val y: Float = 0f) : Parcelable {
    operator fun plus(o: Vector2D) = Vector2D(x + o.x, y + o.y)
    operator fun minus(o: Vector2D) = Vector2D(x - o.x, y - o.y)
    operator fun times(f: Float) = Vector2D(x * f, y * f)
    operator fun times(o: Vector2D) = Vector2D(x * o.x, y * o.y)
    operator fun div(f: Float) = Vector2D(x / f, y / f)
    /**
     * Per-axis division; a zero component gives infinity or NaN by float rules.
     */
    operator fun div(o: Vector2D) = Vector2D(x / o.x, y / o.y)
    operator fun unaryMinus() = Vector2D(-x, -y)

    /**
     * Float.toString gives e.g. "1.0,2.0", which toVector2DOrNull reads back.
     */
    override fun toString() = "$x,$y"

    override fun writeToParcel(out: Parcel, flags: Int) {
        // createFromParcel reads x then y in this same order; Kotlin evaluates the two readFloat
        // arguments left to right.
        out.writeFloat(x)
        out.writeFloat(y)
    }

    override fun describeContents() = 0

    companion object {
        val ZERO = Vector2D(0f, 0f)
        val ONE = Vector2D(1f, 1f)

        @JvmField
        val CREATOR = object : Parcelable.Creator<Vector2D> {
            override fun createFromParcel(parcel: Parcel) = Vector2D(parcel.readFloat(), parcel.readFloat())
            override fun newArray(size: Int) = arrayOfNulls<Vector2D>(size)
        }
    }
}

/**
 * Euclidean length: (3, 4) gives 5.
 */
val Vector2D.length: Float get() = sqrt(x * x + y * y)

/** Each axis clamped separately. */
fun Vector2D.coerceIn(min: Vector2D, max: Vector2D) = Vector2D(x.coerceIn(min.x, max.x), y.coerceIn(min.y, max.y))

/**
 * Not Parcelable, unlike Vector2D; its text form is "x,y,z".
 */
data class Vector3D(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f) {
    operator fun plus(o: Vector3D) = Vector3D(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vector3D) = Vector3D(x - o.x, y - o.y, z - o.z)
    operator fun times(f: Float) = Vector3D(x * f, y * f, z * f)

    override fun toString() = "$x,$y,$z"
}

data class Vector4D(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f, val w: Float = 0f) {
    operator fun plus(o: Vector4D) = Vector4D(x + o.x, y + o.y, z + o.z, w + o.w)
    operator fun minus(o: Vector4D) = Vector4D(x - o.x, y - o.y, z - o.z, w - o.w)
    operator fun times(f: Float) = Vector4D(x * f, y * f, z * f, w * f)

    override fun toString() = "$x,$y,$z,$w"
}

/** Splits "a,b,..." into exactly n finite floats, or null. */
internal fun String.toFloatsOrNull(n: Int): List<Float>? {
    // A part that is not a number returns null from the whole function; trim allows " 1, 2".
    val parts = split(',').map { it.trim().toFloatOrNull() ?: return null }
    // Rejects the wrong count ("1,2,3" for n = 2) and NaN or Infinity, which toFloatOrNull
    // accepts.
    return if (parts.size == n && parts.all { it.isFinite() }) parts else null
}

fun String.toVector2DOrNull() = toFloatsOrNull(2)?.let { Vector2D(it[0], it[1]) }
fun String.toVector3DOrNull() = toFloatsOrNull(3)?.let { Vector3D(it[0], it[1], it[2]) }
fun String.toVector4DOrNull() = toFloatsOrNull(4)?.let { Vector4D(it[0], it[1], it[2], it[3]) }
