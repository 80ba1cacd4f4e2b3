/*
 * Samples the easing at 65 evenly spaced times and strokes the resulting polyline inside the
 * padding; setting either property triggers a redraw.
 */
package com.prinovo.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.prinovo.app.motion.easing.Easing
import com.prinovo.app.motion.easing.LinearEasing

/** Draws an easing curve from (0,0) to (1,1); values outside 0..1 are cut off unless [overshoot] is on. */
class EasingCurveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var easing: Easing = LinearEasing
        set(value) {
            field = value
            invalidate()
        }
    var overshoot = false
        set(value) {
            field = value
            invalidate()
        }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
        color = 0xFFFFFFFF.toInt()
    }

    override fun onDraw(canvas: Canvas) {
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        val path = Path()
        // The range is inclusive, so 64 steps give 65 points, the last at t = 1.
        for (i in 0..STEPS) {
            val t = i / STEPS.toFloat()
            // Without overshoot a value such as 1.2 is clamped to 1, so the curve stays inside the
            // view.
            val v = easing.apply(t).let { if (overshoot) it else it.coerceIn(0f, 1f) }
            val x = paddingLeft + t * w
            // Screen y grows downward, so v = 1 lands on the top padding edge and v = 0 on the
            // bottom one.
            val y = paddingTop + (1 - v) * h
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, paint)
    }

    private companion object {
        const val STEPS = 64
    }
}
