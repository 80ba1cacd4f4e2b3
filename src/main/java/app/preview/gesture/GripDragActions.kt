/*
 * Turns grip drags on a timeline clip into frame-aligned start and end times and shows them. All
 * state lives on the shared TimelineTouchListener. ACTION_DOWN fills downRawX and the initial
 * times. A release object calls startGripDrag, which lights the grip, opens the info panel and
 * marks the initial frames. A drag listener writes dragStartTime and dragEndTime on every move,
 * then calls showGripDrag, which lays the clip out at that span and updates the same panel and
 * frame marker. Times are milliseconds, and the frame index of t ms is t * framesPerHundredSeconds
 * / 100000.
 */
package app.preview.gesture

import android.app.Activity
import android.view.View
import android.widget.ImageView
import app.frames.FrameEvent
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.activities.edit.widgets.TimelineLayoutManager
import com.prinovo.app.motion.scene.formatFrameNumber
import com.prinovo.motioz.R

/** The frame that holds [time] ms, to the nearest frame. */
fun roundFrame(time: Int, framesPerHundredSeconds: Int): Int =
    Math.floorDiv(time.toLong() * framesPerHundredSeconds + 50000, 100000L).toInt()

/** The start, in ms, of the frame that holds [time] ms. */
private fun floorToFrame(time: Int, framesPerHundredSeconds: Int): Int {
    // The rate is clamped to at least 1, so neither division below can divide by zero.
    val fphs = maxOf(1, framesPerHundredSeconds)
    // Floors to a frame index, then converts back to ms with a truncating Long division. For 2050
    // ms at 3000 (30 fps), the index is floor(61.5) = 61, and 61 * 100000 / 3000 = 2033.
    return (Math.floorDiv(time.toLong() * fphs, 100000L) * 100000 / fphs).toInt()
}

/** A left-grip drag changes the start; the keyframes are scaled to the new span as on the right. */
typealias LeftScaleElementAction = TimelineEditAdapter.ScaleElementAction

/** Runs when a grip drag begins: lights the grip and shows the time it holds. */
private fun startGripDrag(grip: ImageView, view: View, touchListener: TimelineTouchListener, adapter: TimelineEditAdapter,
                          manager: TimelineLayoutManager, time: Int, icon: Int) {
    grip.alpha = 1f
    // Lifts the clip above its neighbours while the grip is held.
    view.translationZ = 10.0f
    val fphs = adapter.sceneHolder.scene.framesPerHundredSeconds
    // When the view's context is not an Activity, NullPanel is used, so every later panel call
    // does nothing.
    touchListener.previewPopup = (view.context as? Activity)?.let { EditFragmentHelper.createInfoPanel(it) } ?: NullPanel
    touchListener.previewPopup.setIcon(icon)
    touchListener.previewPopup.setOffsetIcon(R.drawable.ic_offset_amount)
    touchListener.previewPopup.setOffsetText("+00:00:00")
    touchListener.previewPopup.setText(formatFrameNumber(roundFrame(time, fphs), fphs, "mm:ss:ff"))
    // Both sets hold the same frames, so the marker shows no change yet. If start and end round to
    // one frame, the set has one entry.
    val frames = setOf(roundFrame(touchListener.initialStartTime, fphs), roundFrame(touchListener.initialEndTime, fphs))
    manager.dispatchFrameEvent(FrameEvent.FrameChangeMarker(frames, frames))
}

/** Shows the dragged grip's new time and places the clip at its new span. */
private fun showGripDrag(view: View, touchListener: TimelineTouchListener, adapter: TimelineEditAdapter,
                         manager: TimelineLayoutManager, time: Int, initialTime: Int) {
    val fphs = adapter.sceneHolder.scene.framesPerHundredSeconds
    val lp = view.layoutParams as TimelineLayoutManager.LayoutParams
    // Writing the drag span into the params and assigning them back makes the layout manager place
    // the clip at its new span.
    lp.startTime = touchListener.dragStartTime
    lp.endTime = touchListener.dragEndTime
    view.layoutParams = lp
    // The offset is counted from the grip's time at the start of the drag. A move of 500 ms at
    // 3000 rounds to frame 15.
    touchListener.previewPopup.setOffsetText(formatFrameNumber(roundFrame(time - initialTime, fphs), fphs, "+mm:ss:ff"))
    touchListener.previewPopup.setText(formatFrameNumber(roundFrame(time, fphs), fphs, "mm:ss:ff"))
    manager.dispatchFrameEvent(FrameEvent.FrameChangeMarker(
        setOf(roundFrame(touchListener.initialStartTime, fphs), roundFrame(touchListener.initialEndTime, fphs)),
        setOf(roundFrame(touchListener.dragStartTime, fphs), roundFrame(touchListener.dragEndTime, fphs))))
}

/**
 * Finger travel since ACTION_DOWN, converted to ms. For example, 120 px at 240 px per second gives
 * 500 ms. The result is truncated toward zero.
 */
private fun dragTime(rawX: Float, touchListener: TimelineTouchListener, manager: TimelineLayoutManager) =
    ((rawX - touchListener.downRawX) / manager.pixelsPerSecond * 1000.0f).toInt()

/**
 * The length of one frame in whole ms, truncated. At 3000 this is 33.
 */
private fun frameLength(adapter: TimelineEditAdapter) = 100000 / maxOf(1, adapter.sceneHolder.scene.framesPerHundredSeconds)

class LeftGripRelease(
    private val gripViews: List<ImageView>,
    private val view: View,
    private val touchListener: TimelineTouchListener,
    private val adapter: TimelineEditAdapter,
    private val manager: TimelineLayoutManager
) : () -> Unit {
    // gripViews[0] is the left grip, the same index the touch listener dims on ACTION_DOWN.
    override fun invoke() = startGripDrag(gripViews[0], view, touchListener, adapter, manager, touchListener.initialStartTime, R.drawable.ic_start_time)
}

class RightGripRelease(
    private val gripViews: List<ImageView>,
    private val view: View,
    private val touchListener: TimelineTouchListener,
    private val adapter: TimelineEditAdapter,
    private val manager: TimelineLayoutManager
) : () -> Unit {
    /**
     * Uses gripViews[1], so gripViews needs at least two entries.
     */
    override fun invoke() = startGripDrag(gripViews[1], view, touchListener, adapter, manager, touchListener.initialEndTime, R.drawable.ic_end_time)
}

/** Moves the start to the frame under the finger; the clip keeps at least one frame. */
class LeftGripDragListener(
    private val adapter: TimelineEditAdapter,
    private val touchListener: TimelineTouchListener,
    private val manager: TimelineLayoutManager,
    private val view: View,
    private val host: KeyframeEditorHost
) : (Float, Float) -> Unit {
    override fun invoke(rawX: Float, rawY: Float) {
        val fphs = adapter.sceneHolder.scene.framesPerHundredSeconds
        // The drag is measured from the start captured on ACTION_DOWN, not from the previous move,
        // so rounding does not build up across moves.
        val time = floorToFrame(touchListener.initialStartTime + dragTime(rawX, touchListener, manager), fphs)
        // With the end at 2000 ms and 3000 fphs, the start can reach at most 1967 ms, one frame
        // before the end.
        touchListener.dragStartTime = minOf(time, touchListener.initialEndTime - frameLength(adapter))
        // A left-grip drag never moves the end.
        touchListener.dragEndTime = touchListener.initialEndTime
        showGripDrag(view, touchListener, adapter, manager, touchListener.dragStartTime, touchListener.initialStartTime)
    }
}

/** Moves the end to the frame under the finger; the clip keeps at least one frame. */
class RightGripDragListener(
    private val adapter: TimelineEditAdapter,
    private val touchListener: TimelineTouchListener,
    private val manager: TimelineLayoutManager,
    private val host: KeyframeEditorHost,
    private val view: View
) : (Float, Float) -> Unit {
    override fun invoke(rawX: Float, rawY: Float) {
        val fphs = adapter.sceneHolder.scene.framesPerHundredSeconds
        val time = floorToFrame(touchListener.initialEndTime + dragTime(rawX, touchListener, manager), fphs)
        touchListener.dragStartTime = touchListener.initialStartTime
        // The end stays at least one frame after the fixed start. A start of 1000 ms at 3000 fphs
        // gives a minimum end of 1033 ms.
        touchListener.dragEndTime = maxOf(time, touchListener.initialStartTime + frameLength(adapter))
        showGripDrag(view, touchListener, adapter, manager, touchListener.dragEndTime, touchListener.initialEndTime)
    }
}
