/*
 * Moves outline knots of a SceneElement by offset, either for the whole multi-selection or for a
 * single knot. It chains accessors from the element's outline down to contours[index], then to
 * that contour's knot list or to the position p of knot secondIndex. The update goes to
 * OffsetSelectedKnotsFn or OffsetKeyableVectorFn along with scene, el, amount and offset. The
 * holder's selection is read on each invoke, so the branch follows the selection at that call.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCBKnot
import com.prinovo.app.motion.scene.KeyableCompoundCubicBSpline
import com.prinovo.app.motion.scene.KeyableCubicBSpline
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneHolder
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.lens.PropertyLens as ChainedPropertyAccessor
import com.prinovo.app.motion.lens.IndexLens
import com.prinovo.app.motion.lens.KeyablePathRoot

internal class KnotOffsetEditor(private val holder: SceneHolder, private val index: Int, private val secondIndex: Int, private val amount: Float, private val offset: Vector2D) : (Scene, SceneElement) -> SceneElement {
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        val multiSelectPoints = holder.selection.multiSelectPoints
        // A non-empty multi-selection takes precedence. In that case secondIndex is ignored, and
        // the full knot list of contour index goes to OffsetSelectedKnotsFn with the selected
        // points.
        return if(multiSelectPoints.isNotEmpty()) {
            // outline -> contours[index] -> knots, all selected knots are moved together
            val outline = KeyablePathRoot(SceneElement::class, SceneElement::outline.returnType, SceneElement::outline)
            val contours = ChainedPropertyAccessor(SceneElement::class, KeyableCompoundCubicBSpline::contours.returnType, outline, KeyableCompoundCubicBSpline::contours)
            // arguments[0] is the element type of the contours list. The non-null assertion throws
            // if that type argument is a star projection, whose type is null.
            val contour = IndexLens(SceneElement::class, contours.type.arguments[0].type!!, contours, index)
            val accessor = ChainedPropertyAccessor(SceneElement::class, KeyableCubicBSpline::knots.returnType, contour, KeyableCubicBSpline::knots)
            accessor.update(el, OffsetSelectedKnotsFn(multiSelectPoints, scene, el, amount, offset))
        } else {
            // outline -> contours[index] -> knots[secondIndex] -> p, only this knot is moved
            val outline = KeyablePathRoot(SceneElement::class, SceneElement::outline.returnType, SceneElement::outline)
            val contours = ChainedPropertyAccessor(SceneElement::class, KeyableCompoundCubicBSpline::contours.returnType, outline, KeyableCompoundCubicBSpline::contours)
            val contour = IndexLens(SceneElement::class, contours.type.arguments[0].type!!, contours, index)
            val knots = ChainedPropertyAccessor(SceneElement::class, KeyableCubicBSpline::knots.returnType, contour, KeyableCubicBSpline::knots)
            // The same element-type lookup on the knot list lets this lens target
            // knots[secondIndex], so only that knot's p is offset.
            val knot = IndexLens(SceneElement::class, knots.type.arguments[0].type!!, knots, secondIndex)
            val accessor = ChainedPropertyAccessor(SceneElement::class, KeyableCBKnot::p.returnType, knot, KeyableCBKnot::p)
            accessor.update(el, OffsetKeyableVectorFn(scene, el, amount, offset))

        }

    }
}
