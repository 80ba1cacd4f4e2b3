/*
 * Turns gestures into ValueSpinner movement by writing directly to its scroll state. Touch-down
 * stops any running fling, drags add raw distances to the offsets, and flings start the scroller
 * along the spinner's orientation. The first drag or fling marks tracking as started and calls the
 * start hook once. Each handler requests a redraw on the next frame.
 */
package com.prinovo.widget

import android.view.GestureDetector
import android.view.MotionEvent
import app.net.logDebug
import kotlin.math.abs

class ValueSpinnerGestureListener internal constructor(
    private val spinner: ValueSpinner
) : GestureDetector.SimpleOnGestureListener() {

        override fun onDown(e: MotionEvent): Boolean {
            // Halting the scroller lets a finger catch a moving spinner; returning true lets the
            // detector deliver the later scroll and fling events.
            spinner.scroller.forceFinished(true)
            spinner.flinging = false
            spinner.postInvalidateOnAnimation()
            return true
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (!spinner.trackingTouch) {
                spinner.trackingTouch = true
                // Only a drag tells the parent not to intercept, so enclosing scroll containers
                // stop taking over the gesture.
                spinner.parent.requestDisallowInterceptTouchEvent(true)
                spinner.onStartTrackingTouch()
            }

            // Distances are previous minus current position, so dragging right by 10 px lowers
            // offsetX by 10.
            spinner.offsetX += distanceX
            spinner.offsetY += distanceY
            spinner.applyOffsets()
            spinner.postInvalidateOnAnimation()
            return true
        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (!spinner.trackingTouch) {
                spinner.trackingTouch = true
                spinner.onStartTrackingTouch()
            }

            logDebug { "onFling: velocityX=$velocityX, velocityY=$velocityY" }

            spinner.scroller.forceFinished(true)

            when (spinner.orientation) {
                ValueSpinner.Orientation.HORIZONTAL -> {
                    // Flings at or below 300 px/s start no scroller motion.
                    if (abs(velocityX) > 300f) {
                        // Velocity is negated to match the drag sign: a rightward fling at 1000
                        // px/s moves offsetX downward. The moving axis is unbounded and the other
                        // is pinned to 0.
                        spinner.scroller.fling(spinner.offsetX.toInt(), 0, -velocityX.toInt(), 0,
                                Int.MIN_VALUE, Int.MAX_VALUE, 0, 0)
                    }
                }
                ValueSpinner.Orientation.VERTICAL -> {
                    if (abs(velocityY) > 300f) {
                        logDebug { "onFling: vertical startY=${spinner.offsetY.toInt()} velocityY=${-velocityY.toInt()}" }
                        spinner.scroller.fling(0, spinner.offsetY.toInt(), 0, -velocityY.toInt(),
                                0, 0, Int.MIN_VALUE, Int.MAX_VALUE)
                    }
                }
            }

            // These flags are set whether or not the speed threshold was met.
            spinner.flinging = true
            spinner.pendingSnap = true
            spinner.scroller.finalX
            spinner.scroller.finalY
            spinner.postInvalidateOnAnimation()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            super.onLongPress(e)
        }
    }
