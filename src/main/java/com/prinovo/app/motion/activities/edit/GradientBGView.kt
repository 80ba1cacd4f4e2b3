/*
 * Fills the view with a top-to-bottom gradient of four theme colors placed at the fractions in
 * pos. Changing colors or pos rebuilds the shader and redraws, and a size change rebuilds it to
 * span the new height.
 */
package com.prinovo.app.motion.activities.edit

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

import com.prinovo.motioz.R

class GradientBGView(context: Context, attributeSet: AttributeSet?) :
    View(context, attributeSet) {

    var colors: IntArray = IntArray(0)
        set(value) {
            // The != check compares array references, so a new array with the same values still
            // rebuilds.
            if (field != value) {
                field = value
                rebuildGradient()
            }
        }

    /**
     * Each entry places the matching color as a fraction of the height; the array needs as many
     * entries as colors or the gradient constructor throws.
     */
    var pos: FloatArray = floatArrayOf(0.368f, 0.594f, 0.813f, 1f)
        set(value) {
            if (field != value) {
                field = value
                rebuildGradient()
            }
        }


    private var gradient: LinearGradient? = null
    private val paint = Paint()

    init {
        // The gradient built here uses a height of zero until onSizeChanged supplies the real one.
        applyDefaultColors(context)
    }

    private fun rebuildGradient() {
        gradient = LinearGradient(0f, 0f, 0f, height.toFloat(), colors, pos, Shader.TileMode.CLAMP)
        invalidate()
    }

    fun applyDefaultColors(context: Context) {
        colors = intArrayOf(
            context.getColor(R.color.EV4_a_bA),
            context.getColor(R.color.EV4_a_bB),
            context.getColor(R.color.EV4_a_bC),
            context.getColor(R.color.EV4_a_bD)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.shader = gradient
        canvas.drawRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), paint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        gradient = LinearGradient(0f, 0f, 0f, h.toFloat(), colors, pos, Shader.TileMode.CLAMP)
    }
}
