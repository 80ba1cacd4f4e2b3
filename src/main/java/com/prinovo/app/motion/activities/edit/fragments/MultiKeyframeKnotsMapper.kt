package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper.currentFrame
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper.currentTime
import com.prinovo.app.motion.scene.KeyableCBKnot
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneSelection
import com.prinovo.app.motion.scene.copyAddingNewKeyframe
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.app.motion.scene.getKeyframesIfKeyed

/**
 * Keys the point of each multi-selected knot of a contour at the playhead, skipping knots that
 * already have a keyframe on the playhead's frame.
 */
internal class MultiKeyframeKnotsMapper(
    private val selection: SceneSelection,
    private val el: SceneElement,
    private val scene: Scene,
    private val editFragment: EditFragment,
    private val timebase: Int = scene.framesPerHundredSeconds // converts keyframe times to frame numbers
) : (List<KeyableCBKnot>) -> List<KeyableCBKnot> {
    override fun invoke(knots: List<KeyableCBKnot>): List<KeyableCBKnot> = knots.mapIndexed { knotIndex, knot ->
        var newKnot = knot
        val duration = (el.endTime - el.startTime).toDouble()
        // Knots outside multiSelectPoints pass through unchanged. A keyframe time is
        // a fraction of the element's span. For example, startTime 1000, duration
        // 2000 and time 0.5 give 2000. With timebase 3000 that becomes
        // 2000*3000/100000 = frame 60.
        if (knotIndex in selection.multiSelectPoints) {
            // Only add a keyframe when none exists on the current frame
            val hasAnyOnCurrentFrame = knot.p.getKeyframesIfKeyed().any { ((el.startTime + it.time * duration).toInt().toLong() * timebase / 100000).toInt() == currentFrame(editFragment) }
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
}
