/*
 * Lets a vertical scroll container leave mainly sideways drags to its children. From each down
 * event it sums the finger's travel on each axis and declines to intercept moves while the
 * horizontal sum leads; otherwise NestedScrollView decides.
 */
package com.prinovo.app.motion.activities.effectbrowser

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.core.widget.NestedScrollView

class VerticalNestedScrollView : NestedScrollView {
    private var horizontalDistance: Float = 0.toFloat()
    private var verticalDistance: Float = 0.toFloat()
    private var lastX: Float = 0.toFloat()
    private var lastY: Float = 0.toFloat()

    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                verticalDistance = 0f
                horizontalDistance = 0f
                lastX = ev.x
                lastY = ev.y
            }

            MotionEvent.ACTION_MOVE -> {
                val curX = ev.x
                val curY = ev.y
                horizontalDistance += Math.abs(curX - lastX)
                verticalDistance += Math.abs(curY - lastY)
                lastX = curX
                lastY = curY
                // The totals decide, not the last step: moves of (10, 3) then (2, 6) give 12
                // against 9, so the child keeps the gesture, and a tie falls through to super.
                if (horizontalDistance > verticalDistance) {
                    return false
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }
}
