/*
 * Chooses how a keyframe edit reaches contour contourIndex of a scene element, and carries
 * timebase into the multi-knot path. With several points selected, MultiKeyframeKnotsMapper
 * rewrites the contour's whole knot list and the result is logged. With none selected,
 * SelectedKnotMapper rewrites only the knot at selectedPoint.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCompoundCubicBSpline
import com.prinovo.app.motion.scene.KeyableCubicBSpline
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneSelection
import com.prinovo.app.motion.lens.IndexLens
import com.prinovo.app.motion.lens.times
import app.net.logDebug

internal class OutlineKeyframeSelectionMapper(
    private val selection: SceneSelection,
    private val contourIndex: Int,
    private val editFragment: EditFragment,
    private val timebase: Int // converts keyframe times to frame numbers
): (Scene, SceneElement) -> SceneElement {
    @Suppress("SyntheticAccessor")
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        return if (selection.multiSelectPoints.isNotEmpty()) {
            val contourL = SceneElement::outline * KeyableCompoundCubicBSpline::contours * IndexLens(contourIndex)
            val knotsL = contourL * KeyableCubicBSpline::knots
            // After the update, the knot list is read back out of the new element and each knot's
            // keyframe times are logged, as (0,12) or as (NOT-KEYED) when p.keyed is false; also
            // then returns that element as it is.
            knotsL.modify(el, MultiKeyframeKnotsMapper(selection, el, scene, editFragment, timebase)).also { logDebug(editFragment) { "AddMultiKFUpdate: ${knotsL.get(it).map { if (it.p.keyed) "("+it.p.keyframes.map { it.time }.joinToString(",") + ")" else "(NOT-KEYED)" }}" } }
        } else {
            val contourL = SceneElement::outline * KeyableCompoundCubicBSpline::contours * IndexLens(contourIndex)
            val knotL = contourL * KeyableCubicBSpline::knots * IndexLens(selection.selectedPoint)
            // Unlike the multi-select path, this one neither passes timebase nor logs anything.
            knotL.modify(el, SelectedKnotMapper(selection, el, scene, editFragment))
        }
    }
}
