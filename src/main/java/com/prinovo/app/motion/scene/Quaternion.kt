/*
 * Holds a rotation as a quaternion. It is built from Euler angles by multiplying three single-axis
 * rotations, read back as angles, blended with slerp, and written to and read from "x,y,z,w" text.
 */
package com.prinovo.app.motion.scene

import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A rotation. Euler angles are in degrees: pitch about x, yaw about y, roll about z, applied as
 * yaw * pitch * roll. toString is the project-file form "x,y,z,w".
 */
data class Quaternion(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f, val w: Float = 1f) {
    operator fun times(o: Quaternion) = Quaternion(
        w * o.x + x * o.w + y * o.z - z * o.y,
        w * o.y - x * o.z + y * o.w + z * o.x,
        w * o.z + x * o.y - y * o.x + z * o.w,
        w * o.w - x * o.x - y * o.y - z * o.z
    )

    /**
     * The argument is clamped to -1..1 so that rounding just past 1 cannot make asin return NaN.
     */
    val pitch: Float get() = Math.toDegrees(asin((2 * (w * x - y * z)).coerceIn(-1f, 1f).toDouble())).toFloat()
    val yaw: Float get() = Math.toDegrees(atan2(2.0 * (x * z + w * y), 1.0 - 2 * (x * x + y * y))).toFloat()
    val roll: Float get() = Math.toDegrees(atan2(2.0 * (x * y + w * z), 1.0 - 2 * (x * x + z * z))).toFloat()

    override fun toString() = "$x,$y,$z,$w"

    companion object {
        val IDENTITY = Quaternion(0f, 0f, 0f, 1f)

        fun fromEulerAngles(pitch: Float, yaw: Float, roll: Float): Quaternion {
            fun axis(deg: Float, ax: Int): Quaternion {
                // A rotation by an angle about an axis uses half that angle; for example, 180
                // degrees about x gives (1, 0, 0, 0).
                val h = Math.toRadians(deg.toDouble()) / 2
                val s = sin(h).toFloat()
                val c = cos(h).toFloat()
                return when (ax) {
                    0 -> Quaternion(s, 0f, 0f, c)
                    1 -> Quaternion(0f, s, 0f, c)
                    else -> Quaternion(0f, 0f, s, c)
                }
            }
            return axis(yaw, 1) * axis(pitch, 0) * axis(roll, 2)
        }
    }
}

/** Spherical interpolation from q1 (p = 0) to q2 (p = 1) along the shorter arc. */
fun slerp(q1: Quaternion, q2: Quaternion, p: Float): Quaternion {
    var dot = q1.x * q2.x + q1.y * q2.y + q1.z * q2.z + q1.w * q2.w
    var b = q2
    // q and -q stand for the same rotation, so flipping q2 when the dot product is negative takes
    // the shorter arc.
    if (dot < 0f) {
        dot = -dot
        b = Quaternion(-q2.x, -q2.y, -q2.z, -q2.w)
    }
    // Above 0.9995 the angle is so small that sinTheta nears zero, so plain linear weights are
    // used instead.
    val (s1, s2) = if (dot > 0.9995f) {
        (1f - p) to p
    } else {
        val theta = acos(dot.toDouble())
        val sinTheta = sin(theta)
        (sin((1 - p) * theta) / sinTheta).toFloat() to (sin(p * theta) / sinTheta).toFloat()
    }
    val r = Quaternion(q1.x * s1 + b.x * s2, q1.y * s1 + b.y * s2, q1.z * s1 + b.z * s2, q1.w * s1 + b.w * s2)
    // Renormalising keeps the result a unit quaternion; the linear weights alone would not.
    val len = sqrt(r.x * r.x + r.y * r.y + r.z * r.z + r.w * r.w)
    return Quaternion(r.x / len, r.y / len, r.z / len, r.w / len)
}

/**
 * Reads back the toString form, giving null whenever toFloatsOrNull does.
 */
fun String.toQuaternionOrNull() = toFloatsOrNull(4)?.let { Quaternion(it[0], it[1], it[2], it[3]) }
