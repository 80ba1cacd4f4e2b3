/*
 * Builds a debug message showing the keyframe move target.
 */
package app.preview.gesture

class MoveKeyframeLog(private val index: Int, private val touchListener: TimelineTouchListener) : () -> String {
    override fun invoke() = "Move KF: $index -> ${touchListener.selectedTime}"
}
