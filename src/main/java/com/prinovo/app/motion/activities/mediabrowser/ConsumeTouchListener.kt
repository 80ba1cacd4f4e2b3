package com.prinovo.app.motion.activities.mediabrowser

import android.view.MotionEvent
import android.view.View

/**
 * Returning true swallows every touch, so the view's own click handling never runs.
 */
private object ConsumeTouchListener : View.OnTouchListener {

    /**
     * intentional no op, just consume the event
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean = true
}
