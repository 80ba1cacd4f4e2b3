package com.prinovo.app.motion.easing

import com.prinovo.app.motion.scene.serializer.MalformedSceneException
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sin

/**
 * The curve a keyframe follows towards the next one: [apply] maps the fraction of the way through
 * the segment (0..1) to the fraction of the way from one value to the next.
 */
sealed interface Easing {
    fun apply(t: Float): Float
    fun serializeToString(): String
}

object LinearEasing : Easing {
    override fun apply(t: Float) = t
    override fun serializeToString() = "linear"
}

/** Holds the first value until the next keyframe. */
object StepEasing : Easing {
    override fun apply(t: Float) = if (t >= 1f) 1f else 0f
    override fun serializeToString() = "step"
}

/** CSS-style cubic bezier from (0,0) to (1,1) with control points (p1x,p1y) and (p2x,p2y). */
data class CubicBezierEasing(val p1x: Float, val p1y: Float, val p2x: Float, val p2y: Float) : Easing {
    private fun bezier(a: Float, b: Float, s: Float): Float {
        val r = 1f - s
        return 3f * r * r * s * a + 3f * r * s * s * b + s * s * s
    }

    override fun apply(t: Float): Float {
        if (t <= 0f) return 0f
        if (t >= 1f) return 1f
        // x(s) rises monotonically for control x in 0..1, so bisection finds the s with x(s) = t
        var lo = 0f
        var hi = 1f
        var s = t
        repeat(30) {
            if (bezier(p1x, p2x, s) < t) lo = s else hi = s
            s = (lo + hi) / 2f
        }
        return bezier(p1y, p2y, s)
    }

    override fun serializeToString() = "cubicBezier $p1x $p1y $p2x $p2y"
}

/** Runs from the first value to the next [cycles] times over the segment. */
data class CyclicEasing(val cycles: Int) : Easing {
    override fun apply(t: Float): Float {
        if (t >= 1f) return 1f
        val c = t * cycles
        return c - floor(c)
    }

    override fun serializeToString() = "cyclic $cycles"
}

/** Overshoots the next value and settles on it in [bounces] decaying swings. */
data class ElasticEasing(val bounces: Int, val damping: Float) : Easing {
    override fun apply(t: Float): Float {
        if (t <= 0f) return 0f
        if (t >= 1f) return 1f
        return 1f - (cos(t * (bounces + 0.5) * PI) * exp(-damping * t.toDouble())).toFloat() * (1f - t)
    }

    override fun serializeToString() = "elastic $bounces $damping"
}

/** Jumps to the next value at once and rings around it in [bounces] decaying swings. */
data class ElasticStepEasing(val bounces: Int, val damping: Float) : Easing {
    override fun apply(t: Float): Float {
        if (t <= 0f) return 0f
        if (t >= 1f) return 1f
        return 1f + (sin(t * bounces * 2 * PI) * exp(-damping * t.toDouble())).toFloat() * (1f - t)
    }

    override fun serializeToString() = "elasticStep $bounces $damping"
}

/** Jumps between random points between the two values, [steps] times, ending on the next value. */
data class RandomEasing(val steps: Int, val seed: Long) : Easing {
    override fun apply(t: Float): Float {
        if (t <= 0f) return 0f
        if (t >= 1f) return 1f
        val step = (t * steps).toInt()
        return Random(seed * 31 + step).nextFloat()
    }

    override fun serializeToString() = "random $steps $seed"
}

/**
 * The easing that [Easing.serializeToString] wrote. An unknown form is malformed in a project of
 * this app; in a package (made elsewhere, perhaps by a newer version) it falls back to linear.
 */
fun easingFromSerializedString(s: String, isPackage: Boolean): Easing {
    val parts = s.trim().split(Regex("\\s+"))
    val args = parts.drop(1)
    fun f(i: Int) = args.getOrNull(i)?.toFloatOrNull()?.takeIf { it.isFinite() }
    fun n(i: Int) = args.getOrNull(i)?.toIntOrNull()
    val easing = when (parts[0]) {
        "linear" -> LinearEasing
        "step" -> StepEasing
        "cubicBezier" -> if (args.size == 4 && (0..3).all { f(it) != null }) CubicBezierEasing(f(0)!!, f(1)!!, f(2)!!, f(3)!!) else null
        "cyclic" -> n(0)?.takeIf { it > 0 }?.let { CyclicEasing(it) }
        "elastic" -> n(0)?.let { b -> f(1)?.let { ElasticEasing(b, it) } }
        "elasticStep" -> n(0)?.let { b -> f(1)?.let { ElasticStepEasing(b, it) } }
        "random" -> n(0)?.takeIf { it > 0 }?.let { st -> args.getOrNull(1)?.toLongOrNull()?.let { RandomEasing(st, it) } }
        else -> null
    }
    return easing ?: if (isPackage) LinearEasing else throw MalformedSceneException("Unknown easing '$s'")
}

/** The easing itself: no easing kind wraps another. */
val Easing.unwrapLocal: Easing get() = this
