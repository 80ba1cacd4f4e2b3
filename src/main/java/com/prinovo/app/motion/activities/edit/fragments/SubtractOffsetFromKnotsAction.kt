/*
 * Builds the same lens chain as the in-handle action, down to a single knot, and then rewrites the
 * whole knot in one modify call. Both handles are recomputed with the same scene, original element
 * and time. Because copy is used, the knot point and any other fields keep their values.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCBKnot
import com.prinovo.app.motion.scene.KeyableCompoundCubicBSpline
import com.prinovo.app.motion.scene.KeyableCubicBSpline
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.copyWithComputedOptionalValueForTime
import com.prinovo.app.motion.lens.IndexLens
import com.prinovo.app.motion.lens.KeyablePathRoot
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2

/**
 * Updates both Bézier handles of the knot at [knotIndex] in contour
 * [contourIndex] at [time]: the in-handle moves by [offset], the out-handle
 * by the negated offset. The knot point itself is left unchanged.
 */
internal class SubtractOffsetFromKnotsAction(
    private val contourIndex: Int,
    private val knotIndex: Int,
    private val time: Float,
    private val offset: Vector2D
) : Function2<Scene, SceneElement, SceneElement> {
    override fun invoke(
        scene: Scene,
        el: SceneElement
    ): SceneElement {
        val outline = SceneElement::outline
        val contours = KeyableCompoundCubicBSpline::contours
        val outlineLens = KeyablePathRoot(SceneElement::class, outline.returnType, outline)
        val contoursLens = PropertyAccessor2(SceneElement::class, contours.returnType, outlineLens, contours)
        val contourLens = IndexLens(
            SceneElement::class,
            contoursLens.type.arguments[0].type!!,
            contoursLens,
            contourIndex
        )
        val knots = KeyableCubicBSpline::knots
        val knotsLens = PropertyAccessor2(SceneElement::class, knots.returnType, contourLens, knots)
        // This chain stops at the knot rather than at a handle, so both handles can be replaced
        // together in a single write.
        val knotLens = IndexLens(
            SceneElement::class,
            knotsLens.type.arguments[0].type!!,
            knotsLens,
            knotIndex
        )
        // For example, offset (1, 2) moves curveIn from (3, 3) to (4, 5) and curveOut from (-3,
        // -3) to (-4, -5), so the two handles shift in opposite directions.
        return knotLens.modify(el) { knot: KeyableCBKnot ->
            knot.copy(
                curveIn = knot.curveIn.copyWithComputedOptionalValueForTime(scene, el, time) { h ->
                    Vector2D(h.x + offset.x, h.y + offset.y)
                },
                curveOut = knot.curveOut.copyWithComputedOptionalValueForTime(scene, el, time) { h ->
                    Vector2D(h.x - offset.x, h.y - offset.y)
                }
            )
        }
    }

}
