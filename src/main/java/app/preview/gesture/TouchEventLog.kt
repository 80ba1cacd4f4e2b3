/*
 * Builds a debug message from touch-decision inputs: the nearest keyframes, their distance, the
 * grip zone width and the event's x position.
 */
package app.preview.gesture

import android.view.MotionEvent
import com.prinovo.app.motion.scene.Keyframe

class TouchEventLog(
    private val closestKeyframes: List<Keyframe<*>>,
    private val closestKeyframeDist: Float,
    private val gripZoneWidth: Int,
    private val event: MotionEvent
) : () -> String {

    override fun invoke() = "onTouch: closestKeyframes=$closestKeyframes " +
            "closestKeyframeDist=$closestKeyframeDist " +
            "gripZoneWidth=$gripZoneWidth " +
            "event.x=${event.x}"
}
