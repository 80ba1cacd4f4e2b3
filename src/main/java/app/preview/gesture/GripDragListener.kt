/*
 * Moves a timeline element horizontally while its grip is dragged. Each call turns the finger's
 * horizontal travel since touch-down into milliseconds and snaps the new start to a frame
 * boundary. It keeps the original duration and writes the times into the view's layout params. It
 * then updates the info panel text and dispatches a marker event carrying both the initial and the
 * dragged frame bounds.
 */
package app.preview.gesture

import android.view.View
import com.prinovo.app.motion.activities.edit.widgets.TimelineLayoutManager
import com.prinovo.app.motion.scene.formatFrameNumber
import app.frames.FrameEvent

class GripDragListener(
    private val touchListener: TimelineTouchListener,
    private val manager: TimelineLayoutManager,
    private val adapter: TimelineEditAdapter,
    private val view: View
) : (Float, Float) -> Unit {
    override fun invoke(rawX: Float, rawY: Float) {
        val originalDuration = touchListener.initialEndTime - touchListener.initialStartTime
        // Pixel travel becomes milliseconds: 50 px at 100 pixelsPerSecond adds 500 ms to the
        // initial start.
        val dragTime = touchListener.initialStartTime +
                    ((rawX - touchListener.downRawX) / manager.pixelsPerSecond * 1000.0f).toInt()
        val framesPerHundredSeconds = adapter.sceneHolder.scene.framesPerHundredSeconds
        // Snap the dragged time down to the start of its frame
        touchListener.dragStartTime = ((dragTime.toLong() * framesPerHundredSeconds / 100000).toInt().toLong() * 100000 / maxOf(1, framesPerHundredSeconds)).toInt()
        // Adding the unchanged duration makes this a move, not a resize.
        touchListener.dragEndTime = touchListener.dragStartTime + originalDuration

        val lp = view.layoutParams as TimelineLayoutManager.LayoutParams
        lp.startTime = touchListener.dragStartTime
        lp.endTime = touchListener.dragEndTime
        // Reassigning layoutParams requests a new layout, so the layout manager places the view at
        // the new times.
        view.layoutParams = lp

        // The offset is measured from where the drag began, not from zero.
        touchListener.previewPopup.setOffsetText(formatFrameNumber(roundFrame(touchListener.dragStartTime-touchListener.initialStartTime, adapter.sceneHolder.scene.framesPerHundredSeconds),adapter.sceneHolder.scene.framesPerHundredSeconds, "+mm:ss:ff"))
        touchListener.previewPopup.setText(formatFrameNumber(roundFrame(touchListener.dragStartTime, adapter.sceneHolder.scene.framesPerHundredSeconds),adapter.sceneHolder.scene.framesPerHundredSeconds, "mm:ss:ff"))
        manager.dispatchFrameEvent(FrameEvent.FrameChangeMarker(setOf(roundFrame(touchListener.initialStartTime, adapter.sceneHolder.scene.framesPerHundredSeconds),
                                                roundFrame(touchListener.initialEndTime, adapter.sceneHolder.scene.framesPerHundredSeconds)),
                    setOf(roundFrame(touchListener.dragStartTime, adapter.sceneHolder.scene.framesPerHundredSeconds),
                                                roundFrame(touchListener.dragEndTime, adapter.sceneHolder.scene.framesPerHundredSeconds))))
    }
}
