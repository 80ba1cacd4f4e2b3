package app.preview.gesture

import android.view.View
import app.net.logDebug

class DelayedCallbackRunnable(
    private val expectedId: Int,
    private val touchListener: TimelineTouchListener,
    private val view: View,
    private val adapter: TimelineEditAdapter
) : Runnable {

    /**
     * Runs after a delay and turns a held touch into a drag.
     */
    override fun run() {
        // If our gesture ID has changed, or we're no longer attached, then don't do anything
        if ((expectedId != touchListener.gestureId) || !view.isAttachedToWindow) {
            return
        }

        touchListener.logDebug(ExecuteCallbackLog)
        // Stops the parent from intercepting later moves of this gesture.
        view.parent?.requestDisallowInterceptTouchEvent(true)
        view.background = null
        touchListener.onRelease?.invoke()
        adapter.isTouching = true
    }
}
