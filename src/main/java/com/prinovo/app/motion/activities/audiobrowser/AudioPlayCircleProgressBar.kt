/*
 * Draws playback progress as a ring: a full track circle with an arc over it that grows clockwise
 * from twelve o'clock. Callers set totalDuration first and then currentDuration, whose setter
 * turns the ratio into a sweep angle and redraws.
 */
package com.prinovo.app.motion.activities.audiobrowser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.prinovo.motioz.R

import kotlin.math.min

class AudioPlayCircleProgressBar(context: Context, attributeSet: AttributeSet?) :
    View(context, attributeSet) {
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var progressColor = Color.WHITE
    private var trackColor = Color.BLACK
    private val strokeWidth: Float = resources.getDimension(R.dimen.audio_seekbar_width)
    var angle: Float = 0.toFloat()
        private set

    /**
     * Indicate the total duration of the audio.
     */
    var totalDuration: Int = 0

    /**
     * Indicate the current playback progress of the audio.
     */
    var currentDuration: Int = 0
        set(value) {
            // Values of zero or less, and any value while totalDuration is still zero, are dropped
            // and angle stays as it was; e.g. 30 of 120 gives an angle of 90 degrees.
            if (value > 0 && totalDuration > 0) {
                field = value
                angle = (currentDuration / totalDuration.toFloat() * 360.0F)
                invalidate()
            }
        }

    init {
        initAttributes(context, attributeSet, 0)
    }

    private fun initAttributes(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) {
    }


    override fun onDraw(canvas: Canvas?) {
        canvas ?: return
        canvas.save()
        // Rotating by -90 degrees moves the arc's zero angle from three o'clock to twelve o'clock.
        canvas.rotate(-90f, width / 2f, height / 2f)
        // Padding is taken once from half the shorter side; e.g. a 100 by 80 view with 8 padding
        // on top and start gives a radius of 32.
        val radius = min(width, height) / 2f - min(paddingTop, paddingStart)
        paint.color = trackColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)

        paint.color = progressColor
        canvas.drawArc(
            width / 2f - radius,
            height / 2f - radius,
            width / 2f + radius,
            height / 2f + radius,
            0f,
            angle, false, paint
        )
        // Restoring undoes the rotation so later drawing on this canvas is not turned.
        canvas.restore()
    }

}
