package com.prinovo.app.motion.scene

import com.prinovo.app.motion.scene.liveshape.getShapeOutline

/** Points along the outline: each knot and [quality] steps along each curve between knots. */
private fun outlinePoints(spline: CompoundCubicBSpline, quality: Int): List<Vector2D> {
    val points = ArrayList<Vector2D>()
    for (contour in spline.contours) {
        val knots = contour.knots
        val segments = if (contour.closed) knots.size else knots.size - 1
        if (knots.size == 1) points.add(knots[0].p)
        for (i in 0 until segments) {
            val a = knots[i]
            val b = knots[(i + 1) % knots.size]
            val c1 = a.p + (a.curveOut ?: Vector2D.ZERO)
            val c2 = b.p + (b.curveIn ?: Vector2D.ZERO)
            val steps = quality.coerceAtLeast(1)
            for (s in 0..steps) {
                val t = s.toFloat() / steps
                val r = 1f - t
                points.add(a.p * (r * r * r) + c1 * (3f * r * r * t) + c2 * (3f * r * t * t) + b.p * (t * t * t))
            }
        }
    }
    return points
}

private fun Iterable<Vector2D>.bounds(): Rectangle? {
    if (none()) return null
    return Rectangle(minOf { it.x }, minOf { it.y }, maxOf { it.x }, maxOf { it.y })
}

/** The element's content in its own space: its outline, drawing, or nested scene content. */
private fun SceneElement.localBounds(time: Float, quality: Int, framesPerHundredSeconds: Int): Rectangle? = when (type) {
    SceneElementType.Shape -> outlinePoints(getShapeOutline(this, time), quality).bounds()
    SceneElementType.Drawing -> drawing.strokes.flatMap { stroke ->
        val r = stroke.width / 2f
        stroke.points.flatMap { listOf(it.location - Vector2D(r, r), it.location + Vector2D(r, r)) }
    }.bounds()
    SceneElementType.Scene -> {
        // The nested scene's own time at this point, on a frame of the scene
        val local = inTime + (time * (endTime - startTime) * speedFactor).toInt()
        val frameTime = (local.toLong() * framesPerHundredSeconds / 100000 * 100000 / framesPerHundredSeconds).toInt()
        nestedScene.elements.filter { it.type.isRenderable() && frameTime >= it.startTime && frameTime <= it.endTime }
            .map { it.boundsAtTime(nestedScene, it.fractionalTime(frameTime), quality, framesPerHundredSeconds) }
            .filter { it.isNotEmpty }
            .flatMap { listOf(Vector2D(it.left, it.top), Vector2D(it.right, it.bottom)) }
            .bounds()
    }
    else -> null
}

/**
 * Where the element is drawn at [time] (a fraction of its span), in the coordinates of [scene]:
 * its content placed by its own transform and its parents'. Curves are followed in [quality]
 * steps per segment; nested scenes are read on frames of [framesPerHundredSeconds]. An element
 * with no content of its own gives an empty rectangle at its location.
 */
fun SceneElement.boundsAtTime(scene: Scene, time: Float, quality: Int, framesPerHundredSeconds: Int): Rectangle {
    val own = transform.valueAtTime(time)
    val parent = getParentTransform(this, scene, time)
    val local = localBounds(time, quality, framesPerHundredSeconds)
    val grow = if (stroke.enabled) stroke.size.valueAtTime(time) / 2f else 0f
    val corners = if (local == null) floatArrayOf(0f, 0f) else floatArrayOf(
        local.left - grow, local.top - grow, local.right + grow, local.top - grow,
        local.right + grow, local.bottom + grow, local.left - grow, local.bottom + grow,
    )
    // Content space to element placement, then through the parents
    val m = own.matrix
    m.postConcat(parent.matrix)
    m.mapPoints(corners)
    val xs = corners.filterIndexed { i, _ -> i % 2 == 0 }
    val ys = corners.filterIndexed { i, _ -> i % 2 == 1 }
    return Rectangle(xs.min(), ys.min(), xs.max(), ys.max())
}
