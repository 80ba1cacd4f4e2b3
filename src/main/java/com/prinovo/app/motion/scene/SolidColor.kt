package com.prinovo.app.motion.scene

import kotlin.math.roundToInt

/** A colour with channels from 0 to 1, not premultiplied. */
data class SolidColor(val r: Float = 0f, val g: Float = 0f, val b: Float = 0f, val a: Float = 1f) {
    operator fun plus(o: SolidColor) = SolidColor(r + o.r, g + o.g, b + o.b, a + o.a)
    operator fun minus(o: SolidColor) = SolidColor(r - o.r, g - o.g, b - o.b, a - o.a)
    operator fun times(f: Float) = SolidColor(r * f, g * f, b * f, a * f)

    companion object {
        val BLACK = SolidColor(0f, 0f, 0f, 1f)
        val WHITE = SolidColor(1f, 1f, 1f, 1f)
        val GRAY = SolidColor(0.5f, 0.5f, 0.5f, 1f)
        val RED = SolidColor(1f, 0f, 0f, 1f)
        val TRANSPARENT = SolidColor(0f, 0f, 0f, 0f)
    }
}

/** Each channel scaled by f, alpha included. */
operator fun SolidColor.times(f: Double) = this * f.toFloat()

/** ARGB colour int as android.graphics.Color uses; channels are clamped to 0..255. */
fun SolidColor.toInt(): Int {
    fun ch(v: Float) = (v * 255f).roundToInt().coerceIn(0, 255)
    return (ch(a) shl 24) or (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
}

/** This colour composited over [below] (source-over). */
infix fun SolidColor.atop(below: SolidColor): SolidColor {
    val outA = a + below.a * (1f - a)
    if (outA <= 0f) return SolidColor.TRANSPARENT
    fun mix(top: Float, bottom: Float) = (top * a + bottom * below.a * (1f - a)) / outA
    return SolidColor(mix(r, below.r), mix(g, below.g), mix(b, below.b), outA)
}
