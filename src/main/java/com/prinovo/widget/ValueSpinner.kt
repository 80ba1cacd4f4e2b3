/*
 * A tick dial whose value is the scroll offset divided by the tick spacing of 8 dp, rounded and
 * clamped to minValue..maxValue. Gestures go to a GestureDetector with a
 * ValueSpinnerGestureListener built on this view; the internal scroller, flags and offsets are the
 * state that the view's own touch, scroll and snap code reads. applyOffsets turns an offset into a
 * value and reports changes. When the finger lifts without a fling, or a fling's scroller runs out
 * in computeScroll, endTracking snaps the offsets back onto the value's tick and reports the end
 * of tracking.
 */
package com.prinovo.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller
import kotlin.math.roundToInt

/**
 * A dial scrolled or flung with the finger: each tick is one step of [value], kept between
 * [minValue] and [maxValue]; the needle marks the current tick.
 */
class ValueSpinner(context: Context, attributeSet: AttributeSet? = null) : View(context, attributeSet) {
    enum class Orientation { HORIZONTAL, VERTICAL }

    var orientation = Orientation.HORIZONTAL
    var minValue = 0
    var maxValue = 100
    var needleColor = Color.WHITE
    /** Told each new value the finger or a fling reaches. */
    var onValueChanged: ((Int) -> Unit)? = null
    var onTrackingTouchStarted: (() -> Unit)? = null
    var onTrackingTouchStopped: (() -> Unit)? = null

    private var current = 0
    /** Setting the value moves the dial there without telling [onValueChanged]. */
    var value: Int
        get() = current
        set(v) {
            // Both axes get the same offset, so either orientation finds the tick; e.g. value 10
            // at density 2 gives 10 × 16 = 160 px.
            current = v.coerceIn(minValue, maxValue)
            offsetX = current * tickSpacing
            offsetY = current * tickSpacing
            invalidate()
        }

    internal val scroller = OverScroller(context)
    internal var flinging = false
    internal var pendingSnap = false
    internal var trackingTouch = false
    internal var offsetX = 0f
    internal var offsetY = 0f
    private val tickSpacing = 8 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = resources.displayMetrics.density }
    private val detector = GestureDetector(context, ValueSpinnerGestureListener(this))

    fun onStartTrackingTouch() {
        onTrackingTouchStarted?.invoke()
    }

    /** Turns the scrolled offset into the value. */
    fun applyOffsets() {
        val offset = if (orientation == Orientation.HORIZONTAL) offsetX else offsetY
        // Rounding picks the nearest tick: 170 px over 16 px spacing is 10.6, giving 11, then
        // clamped to the range.
        val v = (offset / tickSpacing).roundToInt().coerceIn(minValue, maxValue)
        // Only a real change is reported, so fling frames within one tick stay silent.
        if (v != current) {
            current = v
            onValueChanged?.invoke(v)
        }
    }

    private fun endTracking() {
        // The dial rests on the tick of the value
        offsetX = current * tickSpacing
        offsetY = current * tickSpacing
        pendingSnap = false
        if (trackingTouch) {
            trackingTouch = false
            onTrackingTouchStopped?.invoke()
        }
        invalidate()
    }

    /** A strip of ticks a finger can turn: up to 160 dp long and 40 dp across. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val long = (160 * resources.displayMetrics.density).toInt()
        val across = (40 * resources.displayMetrics.density).toInt()
        if (orientation == Orientation.HORIZONTAL) setMeasuredDimension(resolveSize(long, widthMeasureSpec), resolveSize(across, heightMeasureSpec))
        else setMeasuredDimension(resolveSize(across, widthMeasureSpec), resolveSize(long, heightMeasureSpec))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = detector.onTouchEvent(event)
        // During a fling the lift is left alone here; computeScroll ends tracking once the
        // scroller finishes.
        if ((event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) && !flinging) {
            endTracking()
        }
        return handled || super.onTouchEvent(event)
    }

    override fun computeScroll() {
        // Each animation frame copies the scroller position into both offsets and posts another
        // frame until it stops.
        if (scroller.computeScrollOffset()) {
            offsetX = scroller.currX.toFloat()
            offsetY = scroller.currY.toFloat()
            applyOffsets()
            postInvalidateOnAnimation()
        } else if (flinging) {
            flinging = false
            endTracking()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val horizontal = orientation == Orientation.HORIZONTAL
        val length = if (horizontal) width else height
        val across = (if (horizontal) height else width).toFloat()
        val offset = if (horizontal) offsetX else offsetY
        val center = length / 2f
        paint.color = Color.GRAY
        // Starts one tick before the first visible one so a partly shown tick at the edge is still
        // drawn.
        var i = ((offset - center) / tickSpacing).toInt() - 1
        while (i * tickSpacing - offset + center < length) {
            val p = i * tickSpacing - offset + center
            if (i in minValue..maxValue) {
                // Every fifth value gets a half-width tick, the rest a quarter, centred across the
                // strip; ticks outside min..max are skipped.
                val tick = if (i % 5 == 0) across / 2f else across / 4f
                if (horizontal) canvas.drawLine(p, (across - tick) / 2f, p, (across + tick) / 2f, paint)
                else canvas.drawLine((across - tick) / 2f, p, (across + tick) / 2f, p, paint)
            }
            i++
        }
        paint.color = needleColor
        if (horizontal) canvas.drawLine(center, 0f, center, across, paint) else canvas.drawLine(0f, center, across, center, paint)
    }
}
