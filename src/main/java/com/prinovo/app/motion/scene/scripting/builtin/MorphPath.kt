/*
 * Morphs a shape outline towards the outline of the element just before it in the scene's element
 * list. Both outlines become Android paths, and each is sampled at evenly spaced arc-length
 * points. Each point list is rotated to a common starting point, and matching points are blended
 * by progress. The result replaces the element as a plain shape with no live shape.
 */
package com.prinovo.app.motion.scene.scripting.builtin

import android.graphics.PathMeasure
import com.prinovo.app.motion.scene.CBKnot
import com.prinovo.app.motion.scene.CompoundCubicBSpline
import com.prinovo.app.motion.scene.CubicBSpline
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneElementType
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.keyable
import com.prinovo.app.motion.scene.liveshape.LiveShapeRef
import com.prinovo.app.motion.scene.liveshape.getShapeOutline
import com.prinovo.app.motion.scene.scripting.ScriptEnv
import com.prinovo.app.motion.scene.toPath
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import kotlin.math.atan2

/** Morph Path from the element's own path (B) towards the previous element's path (A) as progress goes 0 -> 1. */
fun script_morphPath(el: SceneElement, effectRef: KeyableVisualEffectRef, scriptEnv: ScriptEnv): SceneElement {
    val progress = (effectRef.parameters["progress"]?.floatValue?.valueAtTime(scriptEnv.time) ?: 0f).toFloat()

    val t = el.transform.valueAtTime(scriptEnv.time)
    val elements = scriptEnv.scene.elements
    val index = elements.indexOfFirst { it.id == el.id }
    // indexOfFirst gives -1 when the element is missing and 0 when it is first, so in both cases
    // there is no previous element and the input is returned as is.
    if (index < 1) return el
    val mask = elements[index - 1]

    val outlineA = getShapeOutline(mask, scriptEnv.time)
    val pathA = toPath(outlineA)
    val outlineB = getShapeOutline(el, scriptEnv.time)
    val pathB = toPath(outlineB)

    // Use PathMeasure to sample contours
    val pm = PathMeasure(pathA, true)
    val length = pm.length
    val pm2 = PathMeasure(pathB, true)
    val length2 = pm2.length

    // Sample points
    fun sample(measure: PathMeasure, length: Float, segments: Int = 300): List<Vector2D> {
        val pos = FloatArray(2)
        val tan = FloatArray(2)
        val pts = ArrayList<Vector2D>()
        for (i in 0..segments) {
            // With 300 segments, i runs from 0 to 300, giving 301 points. On a closed contour the
            // last point lands on the first.
            val d = i.toFloat() / segments * length
            measure.getPosTan(d, pos, tan)
            pts.add(Vector2D(pos[0], pos[1]))
        }
        return  pts
    }

    // Rotate so the point with the smallest angle comes first
    fun rotateLike(x: List<Vector2D>): List<Vector2D> {
        // atan2 is called with x first, so the angle is measured from the +y axis about the origin
        // rather than about the shape. Points (1,0), (0,1) and (-1,0) give π/2, 0 and -π/2, so
        // (-1,0) comes first.
        var iMin = 0; var vMin = atan2(x[iMin].x.toDouble(), x[iMin].y.toDouble()).toFloat()
        for (i in x.indices) {
            val vTemp = atan2(x[i].x.toDouble(), x[i].y.toDouble()).toFloat()
            // The comparison is strict, so on a tie the earliest index stays the start.
            if (vMin.compareTo(vTemp) > 0) {
                iMin = i
                vMin = vTemp
            }
        }
        val ordering = x.drop(iMin)+x.take(iMin)
        return ordering
    }

    // Near either end, the stored outline is returned directly and no sampling is done.
    val newOutline = if (progress < 1e-5f) {
        outlineB
    } else if (progress > 0.999999f) {
        outlineA
    } else {
        val ptsB = sample(pm2, length2)
        val ptsA = sample(pm, length)

        val bPath = rotateLike(ptsB)
        val aPath = rotateLike(ptsA)

        // Both lists hold 301 points, so zip drops nothing. At progress 0.25 each point is 0.75·b
        // + 0.25·a. This t shadows the transform value above.
        val morphed = bPath.zip(aPath).map { (b, a) ->
            val t = 1 - progress
            b * t + a * progress
        }.map { CBKnot(it) }

        // Build a new spline from morphed points
        CompoundCubicBSpline(listOf(CubicBSpline(morphed, false)))
    }

    // The type is forced to Shape, and the blended outline is wrapped with keyable.
    return el.copy(type = SceneElementType.Shape, outline = keyable(newOutline), liveShape = LiveShapeRef.NONE)
}
