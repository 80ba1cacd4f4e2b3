/*
 * Detects a tap on the preview guide view. ACTION_DOWN stores the touch position in the shared
 * float refs, and ACTION_UP compares the lift point and elapsed time against that press. Only when
 * the press is shorter than the activity's tap timeout and moved less than its touch slop on both
 * axes does it log the event and call onPreviewTap.
 */
package com.prinovo.app.motion.activities

import android.view.MotionEvent
import android.view.View
import app.net.logDebug
import kotlin.jvm.internal.Ref

internal class PreviewGuideTouchListener(
        private val downX: Ref.FloatRef,
        private val downY: Ref.FloatRef,
        private val activity: EditActivity) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                val moveX = event.x - downX.element
                val moveY = event.y - downY.element
                val touchDuration = event.eventTime - event.downTime
                if (touchDuration < tapTimeout(activity)) {
                    // Each axis is checked on its own, so with a slop of 8 a move of (5, 5) is
                    // still a tap, while (9, 0) is not.
                    if ((Math.abs(moveX) < touchSlop(activity)) && (Math.abs(moveY) < touchSlop(activity))) {
                        logDebug(activity, PreviewTapLog(event))
                        onPreviewTap(activity)
                    }
                }
            }
            MotionEvent.ACTION_DOWN -> {
                downX.element = event.x
                downY.element = event.y
            }
        }
        // Every event is consumed, which keeps the later ACTION_UP events coming to this listener
        // after an ACTION_DOWN.
        return true
    }
}
