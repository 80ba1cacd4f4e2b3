/*
 * A pull-to-refresh layout that stops claiming a gesture once the finger has moved sideways past
 * the system touch slop, so horizontal drags reach its children.
 */
package com.prinovo.app.motion.activities.main

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class CustomSwipeRefresh : SwipeRefreshLayout {
    private val touchSlop: Int
    private var initialX = 0f

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> initialX = MotionEvent.obtain(ev).x
            // ACTION_DOWN is 0, so this label is 2, the value of ACTION_MOVE; dx is measured from
            // the x saved on the down event.
            MotionEvent.ACTION_DOWN or 2 -> {
                val dx = kotlin.math.abs(ev!!.x - initialX)
                if (dx > touchSlop) return false
            }
        }
        return super.onInterceptTouchEvent(ev)
    }
}
