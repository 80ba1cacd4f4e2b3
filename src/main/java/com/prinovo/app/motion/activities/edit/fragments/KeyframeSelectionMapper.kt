/*
 * Turns a keyframe selection into an update of one scene element's outline at contour
 * contourIndex. When multiSelectPoints has entries, a lens built with * focuses the contour's
 * whole knot list, and MultiKeyframeKnotsMapper rewrites that list. Otherwise the lens narrows to
 * the single knot at selectedPoint, and SelectedKnotMapper rewrites only that knot.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCompoundCubicBSpline
import com.prinovo.app.motion.scene.KeyableCubicBSpline
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneSelection
import com.prinovo.app.motion.lens.IndexLens
import com.prinovo.app.motion.lens.times

@Suppress("SyntheticAccessor")
private class KeyframeSelectionMapper(
    private val selection: SceneSelection,
    private val contourIndex: Int,
    private val editFragment: EditFragment,
): (Scene, SceneElement) -> SceneElement {

    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        return if (selection.multiSelectPoints.isNotEmpty()) {
            // Multi-selection: update every knot of the contour
            val contourL = SceneElement::outline *
                    KeyableCompoundCubicBSpline::contours *
                    IndexLens(contourIndex)
            (contourL * KeyableCubicBSpline::knots).modify(el,
                MultiKeyframeKnotsMapper(selection, el, scene, editFragment)
            )

        } else {
            // This lens goes one IndexLens deeper than the multi-select path, so with contourIndex
            // 1 and selectedPoint 3 only knot 3 of contour 1 reaches the mapper.
            val knotL = SceneElement::outline *
                    KeyableCompoundCubicBSpline::contours *
                    IndexLens(contourIndex) *
                    KeyableCubicBSpline::knots *
                    IndexLens(selection.selectedPoint)
            // The unmodified el and scene go to the mapper as well, so it can read them while it
            // maps the knot.
            knotL.modify(el,
                SelectedKnotMapper(selection, el, scene, editFragment)
            )
        }
    }
}
