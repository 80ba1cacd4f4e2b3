/*
 * Keys the selected knot at the playhead and returns the result, as a function from knot to knot.
 * The selected handle decides which keyable parts get a new keyframe, each placed at the element's
 * fractional time for the edit fragment's current time.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper.currentTime
import com.prinovo.app.motion.scene.ControlHandle
import com.prinovo.app.motion.scene.KeyableCBKnot
import com.prinovo.app.motion.scene.KeyableVector2D
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneSelection
import com.prinovo.app.motion.scene.copyAddingNewKeyframe
import com.prinovo.app.motion.scene.fractionalTime

/** Keys the selected knot at the playhead: its point, or both handles when a handle is selected. */
internal class SelectedKnotMapper(
    private val selection: SceneSelection,
    private val el: SceneElement,
    private val scene: Scene,
    private val editFragment: EditFragment
) : (KeyableCBKnot) -> KeyableCBKnot {
    override fun invoke(selectedKnot: KeyableCBKnot): KeyableCBKnot {
        // Each keyed part goes into a copy of the knot, so the knot passed in is left as it was.
        var knot = selectedKnot
        when (selection.selectedHandle) {
            // Either handle keys both curveIn and curveOut, each only when it is a
            // KeyableVector2D. A handle of any other kind stays as it is.
            ControlHandle.IN, ControlHandle.OUT -> {
                if (knot.curveIn is KeyableVector2D) knot = knot.copy(
                    curveIn = knot.curveIn.copyAddingNewKeyframe(scene, el, fractionalTime = el.fractionalTime(currentTime(editFragment)))
                )
                if (knot.curveOut is KeyableVector2D) knot = knot.copy(
                    curveOut = knot.curveOut.copyAddingNewKeyframe(scene, el,
                        el.fractionalTime(currentTime(editFragment))
                    )
                )

            }
            // Only the point p is keyed here, and the handles keep their keyframes.
            ControlHandle.MAIN -> knot = knot.copy(
                p = knot.p.copyAddingNewKeyframe(scene, el,
                    el.fractionalTime(currentTime(editFragment))
                )
            )
            // Nothing is keyed, and the knot is returned as given.
            ControlHandle.CURVE_OUT -> {}
        }
        return knot
    }
}
