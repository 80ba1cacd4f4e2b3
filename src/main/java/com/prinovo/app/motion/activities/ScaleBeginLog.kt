/*
 * Lazy debug message for the start of a scale gesture; both gesture flags are read when it is
 * invoked.
 */
package com.prinovo.app.motion.activities

internal class ScaleBeginLog(private val activity: EditActivity) : Function0<String> {
    override fun invoke(): String = "previewTouchGestureDetector:onScaleBegin inDragGesture=${isInDragGesture(activity)} inScaleGesture=${isInScaleGesture(activity)}"
}
