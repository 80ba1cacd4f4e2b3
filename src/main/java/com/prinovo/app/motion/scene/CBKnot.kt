package com.prinovo.app.motion.scene

import android.graphics.Path

/** A point of an outline with optional tangent handles, given as offsets from [p]. */
data class CBKnot(
    val p: Vector2D,
    val curveIn: Vector2D? = null,
    val curveOut: Vector2D? = null,
)

/** An outline of one or more contours. */
data class CompoundCubicBSpline(val contours: List<CubicBSpline>) {
    companion object {
        val EMPTY = CompoundCubicBSpline(listOf(CubicBSpline.EMPTY))
    }
}

/** A closed contour through [points]. */
fun cubicBSplineFromPoints(points: Array<CBKnot>) = CubicBSpline(points.toList(), closed = true)

fun KeyableCBKnot.valueAtTime(time: Float) = CBKnot(p.valueAtTime(time), curveIn.optionalValueAtTime(time), curveOut.optionalValueAtTime(time))

fun KeyableCompoundCubicBSpline.valueAtTime(time: Float) = CompoundCubicBSpline(contours.map { c ->
    CubicBSpline(c.knots.map { it.valueAtTime(time) }, c.closed, c.exclude)
})

/**
 * The outline as a path: a cubic segment between each pair of knots using the handles (a knot
 * without a handle makes that end straight), closed contours joined back to their first knot.
 * Excluded contours are cut out of the others (even-odd filling).
 */
fun toPath(spline: CompoundCubicBSpline): Path {
    val path = Path()
    if (spline.contours.any { it.exclude }) path.fillType = Path.FillType.EVEN_ODD
    for (contour in spline.contours) {
        val knots = contour.knots
        if (knots.isEmpty()) continue
        path.moveTo(knots[0].p.x, knots[0].p.y)
        val segments = if (contour.closed) knots.size else knots.size - 1
        for (i in 0 until segments) {
            val a = knots[i]
            val b = knots[(i + 1) % knots.size]
            val c1 = a.p + (a.curveOut ?: Vector2D.ZERO)
            val c2 = b.p + (b.curveIn ?: Vector2D.ZERO)
            path.cubicTo(c1.x, c1.y, c2.x, c2.y, b.p.x, b.p.y)
        }
        if (contour.closed) path.close()
    }
    return path
}
