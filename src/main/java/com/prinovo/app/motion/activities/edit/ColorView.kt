/*
 * Draws a color swatch as a stack of layers: a white rounded square, a tiled checkerboard under
 * translucent colors, the color itself inset from the edge, and an overlay drawable on top.
 * Setting color redraws the swatch and also pushes the value to an attached ColorPickerWidget, so
 * picker and swatch show the same color. The checker bitmap is built only when first needed.
 */
package com.prinovo.app.motion.activities.edit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import com.prinovo.app.motion.activities.edit.widgets.ColorPickerWidget
import com.prinovo.motioz.R

class ColorView(context: Context, attributeSet: AttributeSet?) :
    View(context, attributeSet) {

    /**
     * Defaults to opaque red; an unchanged value causes neither a widget update nor a redraw.
     */
    var color: Int = 0xFFFF0000.toInt()
        set(value) {
            if (field != value) {
                field = value
                colorWidget?.setColor(value)
                invalidate()
            }
        }
    var colorWidget: ColorPickerWidget? = null

    val paint: Paint = Paint()
    val padding = resources.getDimensionPixelSize(R.dimen.color_view_padding).toFloat()
    /**
     * The drawn square is the swatch size less the padding, matching the half padding that onDraw
     * shifts in on each side.
     */
    val size = resources.getDimensionPixelSize(R.dimen.color_view_size).toFloat() - resources.getDimensionPixelSize(R.dimen.color_view_padding)
    var inset = resources.getDimensionPixelSize(R.dimen.color_view_inset).toFloat()
    var round = resources.getDimensionPixelSize(R.dimen.color_view_round).toFloat()
    var edge = resources.getDimensionPixelSize(R.dimen.color_view_edge).toFloat()
    /**
     * Lazy, so the checker bitmap is not built while only opaque colors are drawn.
     */
    private val alphaBgLazy = lazy(
        ColorViewBitmapProvider(this)
    )
    private val alphaBg : Bitmap by alphaBgLazy


    private val overlay: Drawable
    init {
        overlay = resources.getDrawable(R.drawable.ac_colorswatch_overlay, null)
        setLayerType(LAYER_TYPE_HARDWARE, paint)
    }

    /** The swatch's own size, unless the layout says otherwise. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val side = resources.getDimensionPixelSize(R.dimen.color_view_size)
        setMeasuredDimension(resolveSize(side, widthMeasureSpec), resolveSize(side, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paint.reset()
        paint.isAntiAlias = true
        paint.color = 0xFFFFFFFF.toInt()
        paint.style = Paint.Style.FILL
        // Shifting by half the padding centers the square in a view of color_view_size.
        canvas.translate(padding/2f, padding/2f)

        canvas.save()
        canvas.drawRoundRect(0f, 0f, size, size, round, round, paint)
        canvas.restore()

        val alpha = Color.alpha(color)
        // Only translucent colors need the checkerboard; e.g. 0x80FF0000 has alpha 0x80 and gets
        // it, while 0xFFFF0000 skips it.
        if (alpha < 0xFF) {
            canvas.save()
            paint.shader = BitmapShader(alphaBg, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            canvas.drawRoundRect(inset, inset, size-inset, size-inset, round, round, paint)
            canvas.restore()
            // The shader is cleared, and the paint reset below, so the color fill is not drawn
            // through the bitmap.
            paint.shader = null
        }

        paint.reset()
        canvas.save()
        paint.style = Paint.Style.FILL
        paint.color = color
        canvas.drawRoundRect(inset, inset, size-inset, size-inset, round, round, paint)
        canvas.restore()

        overlay.bounds = Rect(0, 0, size.toInt(), size.toInt())
        overlay.draw(canvas)
    }
}
