/*
 * Shows a diagonal gradient from startColor at the top-left to endColor at the bottom-right over a
 * checkerboard background, so translucent ends let the checker show through. Each color change
 * rebuilds the shader and redraws, and a size change rebuilds it for the new bounds.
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

import app.image.ImageUtils

class GradationBar(context: Context, attributeSet: AttributeSet?) :
    View(context, attributeSet) {

    var startColor: Int = 0
        set(value) {
            if (field != value) {
                field = value
                updateGradient()
            }
        }

    var endColor: Int = 0
        set(value) {
            if (field != value) {
                field = value
                updateGradient()
            }
        }

    private var gradient: LinearGradient? = null
    private val paint = Paint()

    init {
        // These run before the view has a size, so the gradient built here spans a zero rect until
        // onSizeChanged rebuilds it.
        startColor = 0xFF000000.toInt()
        endColor = 0xFFFFFFFF.toInt()

        setBackground(ImageUtils.checkerboard(this))
    }

    private fun updateGradient() {
        // Uses the current width and height, which is why onSizeChanged builds the gradient again.
        gradient = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(), startColor, endColor, Shader.TileMode.CLAMP)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.shader = gradient
        canvas.drawRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), paint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        gradient = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), startColor, endColor, Shader.TileMode.CLAMP)
    }
}
