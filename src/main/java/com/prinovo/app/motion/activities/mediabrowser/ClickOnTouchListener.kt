/*
 * Turns raw touches into clicks: only a finger lift calls performClick, and every touch event is
 * consumed.
 */
package com.prinovo.app.motion.activities.mediabrowser

import android.view.MotionEvent
import android.view.View

private object ClickOnTouchListener : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            v.performClick()
        }
        return true
    }
}
