/*
 * Lazy debug message for each scale event; the drag and scale flags and the detector's scale
 * factor are read only when it is invoked.
 */
package com.prinovo.app.motion.activities

import gesture.ScaleGestureDetector

internal class ScaleGestureLog(private val activity: EditActivity, private val detector: ScaleGestureDetector) : Function0<String> {
    override fun invoke(): String = "previewTouchGestureDetector:onScale inDragGesture=${isInDragGesture(activity)} inScaleGesture=${isInScaleGesture(activity)} detector.scaleFactor=${detector.scaleFactor}"
}
