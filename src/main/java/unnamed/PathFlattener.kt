/*
 * Turns an Android Path into a polyline NvgPath, optionally limited to a span of arc length across
 * all contours. flattenPath walks the contours with PathMeasure and keeps a running total that
 * maps the global span onto each contour. flattenRange subdivides each chosen part until chord
 * midpoints lie within tolerance of the curve.
 */
package unnamed

import android.graphics.Path
import android.graphics.PathMeasure
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.length
import com.prinovo.nanovg.NvgPath

private fun pointAt(pm: PathMeasure, length: Float) : Vector2D {
    val posTan = FloatArray(2)
    pm.getPosTan(length, posTan, null)
    return Vector2D(posTan[0], posTan[1])
}

/**
 * Emits only the start point of each accepted range; the caller adds the end point of the whole
 * range.
 */
private fun flattenRange(pm: PathMeasure, lower: Float, upper: Float, tolerance: Float) : List<Vector2D> {
    var accum = listOf<Vector2D>()
    val queue = mutableListOf<Pair<Float,Float>>(lower to upper)
    while(queue.isNotEmpty()) {
        val (rlower, rupper) = queue.removeAt(0)
        val rmid = (rupper - rlower) / 2f + rlower

        val a = pointAt(pm, rlower)
        val b = pointAt(pm, rupper)
        val m = pointAt(pm, rmid)

        // D = offset between the chord's midpoint and the curve's midpoint
        val bma = (b - a)
        val D = ((a + bma / 2f) - m)
        val mag = D.length

        if(mag < tolerance) {
            accum = accum + listOf(a)
        } else {
            // The lower half is pushed last so it is taken first, which keeps the points in path
            // order.
            queue.add(0, rmid to rupper)
            queue.add(0, rlower to rmid)
        }
    }
    return accum
}

fun Path.flattenPath(tolerance: Float, startLength: Float = 0f, endLength: Float = Float.MAX_VALUE) : NvgPath {
    var length = 0f
    var contourIndex = 0
    val pathMeasure = PathMeasure();
    pathMeasure.setPath(this, false)
    val out = NvgPath()

    while (true) {
        contourIndex++
        if(contourIndex > 1) {
            out.setMultiContour(true)
        }
        val contourLength = pathMeasure.length
        val nextStart = length + contourLength

        // For contours of lengths 10 and 20 with span 15 to 25, the first is skipped (10 < 15),
        // and the second is drawn from 5 to 15 of its own length.
        if(nextStart >= startLength && length <= endLength) {
            val contourStart = (startLength - length).coerceAtLeast(0f)
            val contourEnd = (endLength - length).coerceAtMost(contourLength)

            val flat = flattenRange(pathMeasure, contourStart, contourEnd, tolerance)
            flat.first().let { out.moveTo(it.x, it.y) }
            flat.drop(1).forEach { out.lineTo(it.x, it.y) }
            pointAt(pathMeasure, contourEnd).let { out.lineTo(it.x, it.y) }

            // Closes only when the whole closed contour lies inside the span, so a partial contour
            // stays open.
            if(pathMeasure.isClosed && startLength <= length && endLength >= nextStart)
                out.closePath()
        }

        length += contourLength

        if(!pathMeasure.nextContour())
            break
    }

    return out
}
