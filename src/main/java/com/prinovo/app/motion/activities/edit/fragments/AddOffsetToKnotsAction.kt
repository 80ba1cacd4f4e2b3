/*
 * Changes one knot's in-handle by composing a chain of lenses from a scene element down to that
 * handle and rewriting it through the last lens's modify. Data travels outline, then the contours
 * list, one contour chosen by contourIndex, its knots list, one knot chosen by knotIndex, and
 * finally curveIn. The new handle comes from copyWithComputedOptionalValueForTime, which is given
 * the scene, the element, the time and a function adding the offset. Callers use the instance as a
 * Function2 from scene and element to the element that modify returns.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCBKnot
import com.prinovo.app.motion.scene.KeyableCompoundCubicBSpline
import com.prinovo.app.motion.scene.KeyableCubicBSpline
import com.prinovo.app.motion.scene.OptionalKeyableVector2D
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.copyWithComputedOptionalValueForTime
import com.prinovo.app.motion.lens.IndexLens
import com.prinovo.app.motion.lens.KeyablePathRoot
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2

/** Moves the in-handle of the knot at [knotIndex] in contour [contourIndex] by [offset] at [time]. */
internal class AddOffsetToKnotsAction(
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
        // The root lens is typed with the property's returnType so each lens built on it can
        // report the type it points at.
        val outlineLens = KeyablePathRoot(SceneElement::class, outline.returnType, outline)
        val contoursLens = PropertyAccessor2(SceneElement::class, contours.returnType, outlineLens, contours)
        // The list's element type is taken from the first type argument of contoursLens.type; the
        // !! throws if that argument is a star projection.
        val contourLens = IndexLens(
            SceneElement::class,
            contoursLens.type.arguments[0].type!!,
            contoursLens,
            contourIndex
        )
        val knots = KeyableCubicBSpline::knots
        val knotsLens = PropertyAccessor2(SceneElement::class, knots.returnType, contourLens, knots)
        val knotLens = IndexLens(
            SceneElement::class,
            knotsLens.type.arguments[0].type!!,
            knotsLens,
            knotIndex
        )
        val curveIn = KeyableCBKnot::curveIn
        val curveInLens = PropertyAccessor2(SceneElement::class, curveIn.returnType, knotLens, curveIn)
        // The offset is added component by component, so a handle at (3, 4) with offset (1, -2)
        // becomes (4, 2).
        return curveInLens.modify(el) { handle: OptionalKeyableVector2D ->
            handle.copyWithComputedOptionalValueForTime(scene, el, time) { h ->
                Vector2D(h.x + offset.x, h.y + offset.y)
            }
        }
    }
}
