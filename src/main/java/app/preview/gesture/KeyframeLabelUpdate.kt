/*
 * Opens the info panel for a keyframe that is about to be edited. It shows the keyframe's frame
 * and percentage, dispatches a keyframe marker for that frame, and redraws the list. It replaces
 * touchListener.previewPopup, which KeyframeDragListener later updates.
 */
package app.preview.gesture

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.frames.FrameEvent
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.activities.edit.widgets.TimelineLayoutManager
import com.prinovo.app.motion.scene.formatFrameNumber
import com.prinovo.motioz.R

class KeyframeLabelUpdate(
    private val touchListener: TimelineTouchListener,
    private val view: View,
    private val frame: Int,
    private val adapter: TimelineEditAdapter,
    private val progress: Float,
    private val manager: TimelineLayoutManager,
    private val recyclerView: RecyclerView
) : () -> Unit {
    override fun invoke() {
        // NullPanel stands in when the context is not an Activity, so callers never need to
        // null-check.
        touchListener.previewPopup = view.context.let { it as? Activity }?.let {
            EditFragmentHelper.createInfoPanel(it)
        } ?: NullPanel
        touchListener.previewPopup.setIcon(R.drawable.ic_keyframe_pos)
        touchListener.previewPopup.setOffsetIcon(R.drawable.ic_offset_amount)
        touchListener.previewPopup.setOffsetText("+00:00:00")
        // Example: progress 0.5 shows as "(50.0%)" after the formatted frame time.
        touchListener.previewPopup.setText("${formatFrameNumber(frame,adapter.sceneHolder.scene.framesPerHundredSeconds,"mm:ss:ff")} (${"%.1f".format(progress*100)}%)")
        manager.dispatchFrameEvent(FrameEvent.KeyframeMarker(frame))
        recyclerView.invalidate()
    }
}
