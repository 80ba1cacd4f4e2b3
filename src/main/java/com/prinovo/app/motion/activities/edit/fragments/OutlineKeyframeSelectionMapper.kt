package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.ControlHandle
import com.prinovo.app.motion.scene.KeyableCompoundCubicBSpline
import com.prinovo.app.motion.scene.KeyableCubicBSpline
import com.prinovo.app.motion.scene.KeyableVector2D
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneSelection
import com.prinovo.app.motion.scene.copyAddingNewKeyframe
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.app.motion.scene.getKeyframesIfKeyed
import com.prinovo.app.motion.lens.IndexLens
import com.prinovo.app.motion.lens.times
import app.net.logDebug
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper.currentFrame
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper.currentTime

/**
 * Adds keyframes at the current playhead time to the selected knots of one contour of the
 * element's outline.
 */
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
            knotsL.modify(el) {
                 (it).mapIndexed { knotIndex, knot ->
                     var newKnot = knot
                     val duration = (el.endTime - el.startTime).toDouble()
                     // Knots outside multiSelectPoints pass through unchanged. A keyframe time is
                     // a fraction of the element's span. For example, startTime 1000, duration
                     // 2000 and time 0.5 give 2000. With timebase 3000 that becomes
                     // 2000*3000/100000 = frame 60.
                     if (knotIndex in selection.multiSelectPoints) {
                         // Only add a keyframe when none exists on the current frame
                         val hasAnyOnCurrentFrame =  knot.p.getKeyframesIfKeyed().any { ((el.startTime + it.time * duration).toInt().toLong() * timebase / 100000).toInt() == currentFrame(editFragment) }
                        // Skipping here avoids a second keyframe on a frame that already has one.
                        if (!hasAnyOnCurrentFrame) {
                            newKnot = newKnot.copy(
                            p = knot.p.copyAddingNewKeyframe(scene, el,
                                fractionalTime = el.fractionalTime(currentTime(editFragment)))
                            )
                        }
                    }
                    newKnot
                }
            }.also { logDebug(editFragment) { "AddMultiKFUpdate: ${knotsL.get(it).map { if (it.p.keyed) "("+it.p.keyframes.map { it.time }.joinToString(",") + ")" else "(NOT-KEYED)" }}" } }
        } else {
            val contourL = SceneElement::outline * KeyableCompoundCubicBSpline::contours * IndexLens(contourIndex)
            val knotL = contourL * KeyableCubicBSpline::knots * IndexLens(selection.selectedPoint)
            knotL.modify(el) { selectedKnot ->
                var knot = selectedKnot
                when (selection.selectedHandle) {
                    // Selecting either handle keys both curveIn and curveOut. Each is keyed only
                    // when it is a KeyableVector2D.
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
                    // Unlike the multi-select branch, this adds a keyframe without checking the
                    // current frame.
                    ControlHandle.MAIN -> knot = knot.copy(
                        p = knot.p.copyAddingNewKeyframe(scene, el,
                            el.fractionalTime(currentTime(editFragment))
                        )
                    )
                    // This handle leaves the knot as it was.
                    ControlHandle.CURVE_OUT -> {}
                }
                knot
            }
        }
    }
}
