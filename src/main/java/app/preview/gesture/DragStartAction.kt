/*
 * Prepares the timeline for a drag once it starts. It hides the given image views, enlarges and
 * lifts the dragged view, and opens an info panel showing the element's initial start time. It
 * reads initialStartTime and initialEndTime from the touch listener, so those must be set before
 * it is invoked. It also stores the panel in touchListener.previewPopup, which GripDragListener
 * then updates on each move.
 */
package app.preview.gesture

import android.app.Activity
import android.view.View
import android.widget.ImageView
import com.prinovo.app.motion.activities.edit.widgets.TimelineLayoutManager
import com.prinovo.app.motion.scene.formatFrameNumber
import com.prinovo.motioz.R
import app.frames.FrameEvent
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper

class DragStartAction(
    private val list: List<ImageView>,
    private val view: View,
    private val touchListener: TimelineTouchListener,
    private val adapter: TimelineEditAdapter,
    private val manager: TimelineLayoutManager
) : () -> Unit {
    override fun invoke() {
        list.forEach {
            // Alpha 0 hides the images but keeps their layout space.
            it.alpha = 0f
        }
        // Scales up by 4% over 130 ms; a ViewPropertyAnimator starts by itself, so no start() call
        // is needed.
        view.animate().scaleX(1.04f).scaleY(1.04f).setDuration(130).setInterpolator(TimelineEditAdapter.SineInterpolator)
        view.translationZ = 10.0f

        // Falls back to NullPanel when the context is not an Activity, so later previewPopup calls
        // need no null checks.
        touchListener.previewPopup = view.context.let { it as? Activity }?.let {
            EditFragmentHelper.createInfoPanel(it)
        } ?: NullPanel
        touchListener.previewPopup.setIcon(R.drawable.ic_start_time)
        touchListener.previewPopup.setOffsetIcon(R.drawable.ic_offset_amount)
        // Nothing has moved yet, so the offset starts at zero.
        touchListener.previewPopup.setOffsetText("+00:00:00")
        touchListener.previewPopup.setText(formatFrameNumber(roundFrame(touchListener.initialStartTime, adapter.sceneHolder.scene.framesPerHundredSeconds),adapter.sceneHolder.scene.framesPerHundredSeconds,"mm:ss:ff"))

        // The old and new marker sets are identical at drag start; if start and end round to the
        // same frame, each set holds one value.
        manager.dispatchFrameEvent(FrameEvent.FrameChangeMarker(setOf(roundFrame(touchListener.initialStartTime, adapter.sceneHolder.scene.framesPerHundredSeconds),
                                                roundFrame(touchListener.initialEndTime, adapter.sceneHolder.scene.framesPerHundredSeconds)),
                    setOf(roundFrame(touchListener.initialStartTime, adapter.sceneHolder.scene.framesPerHundredSeconds),
                                                roundFrame(touchListener.initialEndTime, adapter.sceneHolder.scene.framesPerHundredSeconds))))
    }
}
