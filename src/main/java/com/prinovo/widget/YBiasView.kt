package com.prinovo.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A vertical bar beside the hue disc: the touch height sets [bias] (0 at the bottom, 1 at the top).
 * Drags report through [onChange].
 */
class YBiasView(context: Context, attributeSet: AttributeSet? = null) : View(context, attributeSet) {
    var bias = 0.5f
        set(value) { field = value; invalidate() }
    var onChange: (() -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** As tall as the hue disc beside it, 24 dp wide, unless the layout says otherwise. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(resolveSize((24 * density).toInt(), widthMeasureSpec), resolveSize((120 * density).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = Color.DKGRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.color = Color.WHITE
        val y = (1f - bias) * height
        canvas.drawRect(0f, y - 2f, width.toFloat(), y + 2f, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_MOVE) {
            bias = (1f - event.y / height).coerceIn(0f, 1f)
            onChange?.invoke()
        }
        return true
    }
}
