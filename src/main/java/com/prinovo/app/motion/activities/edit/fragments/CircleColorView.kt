/*
 * Draws two concentric filled circles: an outer disc in the R.color.S2 theme color and, on top, a
 * smaller disc in color, shrunk by the am_1dp inset so the outer color shows as a rim. Changing
 * color redraws only when the value differs.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import com.prinovo.motioz.R

class CircleColorView : View {

    val paint = Paint()

    @ColorInt val bgColor: Int = resources.getColor(R.color.S2, context.theme)
    var color: Int = Color.WHITE
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    val inset = resources.getDimensionPixelOffset(R.dimen.am_1dp)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null) {
            return
        }
        paint.isAntiAlias = true
        paint.color = bgColor
        paint.style = Paint.Style.FILL
        // Both radii come from the clip width alone; with a 40px width and a 3px inset, the radii
        // are 20 and 17.
        val bound = canvas.clipBounds
        canvas.drawCircle(
            bound.centerX().toFloat(),
            bound.centerY().toFloat(),
            bound.width() / 2f,
            paint
        )

        // The same fill paint is reused, so only its color changes before the inner disc is drawn.
        paint.color = color
        canvas.drawCircle(
            bound.centerX().toFloat(),
            bound.centerY().toFloat(),
            bound.width() / 2f - inset,
            paint
        )
    }
}
