/*
 * Moves a keyframe inside an element's time span as the finger drags. It places the keyframe on
 * the timeline from its fraction of the span and adds the drag distance in milliseconds. It snaps
 * the result to the middle of a frame and stores the clamped fraction in
 * touchListener.selectedTime. From that it derives a scene frame, which feeds the popup text, a
 * keyframe marker event and redraws of the list and keyframe view.
 */
package app.preview.gesture

import androidx.recyclerview.widget.RecyclerView
import app.frames.FrameEvent
import com.prinovo.app.motion.activities.edit.widgets.TimelineLayoutManager
import com.prinovo.app.motion.scene.formatFrameNumber
import com.prinovo.app.motion.scene.sceneTimeFromLocalTime
import androidx.core.math.MathUtils as FloatMath
import app.net.logDebug

class KeyframeDragListener(
    private val fraction: Float,
    private val touchListener: TimelineTouchListener,
    private val manager: TimelineLayoutManager,
    private val adapter: TimelineEditAdapter,
    private val offset: Int,
    private val recyclerView: RecyclerView,
    private val host: KeyframeEditorHost
) : (Float, Float) -> Unit {
    override fun invoke(rawX: Float, rawY: Float) {
        // Example: a span from 1000 to 3000 ms with fraction 0.25 puts the keyframe at 1500 ms.
        val keyframedTimelineTime = (touchListener.initialStartTime + fraction * (touchListener.initialEndTime - touchListener.initialStartTime)).toInt()
        val keyframesOffsetX = (((rawX - touchListener.downRawX) / manager.pixelsPerSecond) * 1000.0f).toInt() // device x -> relative milliseconds
        val framesPerHundredSeconds = adapter.sceneHolder.scene.framesPerHundredSeconds
        // Snap to the frame containing the dragged time, then express it as a fraction of the element's span
        val snappedTime = ((((keyframedTimelineTime + keyframesOffsetX).toLong() * framesPerHundredSeconds / 100000).toInt().toLong() * 100000 + 50000) / maxOf(1, framesPerHundredSeconds)).toInt()
        // Continuing the example, (1550 − 1000) / 2000 gives 0.275; clamping keeps drags past
        // either end pinned to 0 or 1.
        touchListener.selectedTime = FloatMath.clamp(((snappedTime - touchListener.initialStartTime).toFloat() / (touchListener.initialEndTime - touchListener.initialStartTime)), 0.0f, 1.0f)
        // Requires adapter.element to be non-null, otherwise !! throws; the scene time is
        // converted to a frame number.
        val time = (sceneTimeFromLocalTime(adapter.element!!, touchListener.selectedTime).toLong()*adapter.sceneHolder.scene.framesPerHundredSeconds/100000).toInt()
        touchListener.previewPopup.setText("${formatFrameNumber(time,adapter.sceneHolder.scene.framesPerHundredSeconds,"mm:ss:ff")} (${"%.1f".format(touchListener.selectedTime*100)}%)")
        // Offset is subtracted in frames, because time is a frame number here.
        touchListener.previewPopup.setOffsetText(formatFrameNumber(time-offset,adapter.sceneHolder.scene.framesPerHundredSeconds,"+mm:ss:ff"))
        manager.dispatchFrameEvent(FrameEvent.KeyframeMarker(time))
        recyclerView.invalidate()
        touchListener.logDebug(MoveKeyframeLog(keyframedTimelineTime,touchListener))
        host.keyframeView.setEditKeyframe(fraction)
        host.keyframeView.invalidate()
    }
}
