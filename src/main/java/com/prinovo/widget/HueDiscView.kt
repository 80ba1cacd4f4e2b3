/*
 * Draws a colour disc from a sweep of hues under a radial grey fade, plus a ring marking the
 * chosen hue and strength. Touches go through onTouchEvent into pick, which turns the point into
 * an angle and a distance, writes both properties (each setter redraws) and then calls onChange. A
 * drag starts only once the finger has moved touchSlop from where it went down, while ACTION_UP
 * always picks.
 */
package com.prinovo.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * A hue disc: the angle round the centre picks [hue] (0..1 for a full turn) and the distance from
 * the centre picks [strength] (0 in the middle, 1 on the rim). Drags report through [onChange].
 */
class HueDiscView(context: Context, attributeSet: AttributeSet? = null) : View(context, attributeSet) {
    var hue = 0f
        set(value) { field = value; invalidate() }
    var strength = 0f
        set(value) { field = value; invalidate() }
    var onChange: (() -> Unit)? = null

    private val touchSlop by lazy(HueRingTouchSlopProvider(this))
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    private val radius get() = min(width, height) / 2f

    /** A disc 120 dp across, unless the layout says otherwise. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = (120 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Seven colours at 0, 60 … 360 degrees; the last repeats red so the sweep closes without a
        // seam.
        val colors = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }
        paint.shader = SweepGradient(cx, cy, colors, null)
        canvas.drawCircle(cx, cy, radius, paint)
        // Grey in the centre fading to transparent at the rim washes out hues toward the middle,
        // where strength is 0.
        paint.shader = RadialGradient(cx, cy, radius, Color.GRAY, Color.TRANSPARENT, Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, radius, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.color = Color.WHITE
        val a = hue * 2 * Math.PI
        canvas.drawCircle(cx + (cos(a) * strength * radius).toFloat(), cy + (sin(a) * strength * radius).toFloat(), radius / 12f, paint)
        paint.style = Paint.Style.FILL
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; dragging = false }
            MotionEvent.ACTION_MOVE -> {
                // Small moves before a drag are swallowed; a plain tap still picks once, on
                // ACTION_UP.
                if (!dragging && hypot(event.x - downX, event.y - downY) < touchSlop) return true
                dragging = true
                pick(event.x, event.y)
            }
            MotionEvent.ACTION_UP -> pick(event.x, event.y)
        }
        return true
    }

    private fun pick(x: Float, y: Float) {
        val dx = x - width / 2f
        val dy = y - height / 2f
        // atan2 gives -π..π; dividing by 2π, adding 1 and taking mod 1 maps it to 0..1, e.g.
        // straight up (dy < 0) gives -0.25 + 1 = 0.75.
        hue = ((atan2(dy, dx) / (2 * Math.PI) + 1) % 1).toFloat()
        // Touches past the rim clamp to 1.
        strength = (hypot(dx, dy) / radius).coerceIn(0f, 1f)
        onChange?.invoke()
    }
}
