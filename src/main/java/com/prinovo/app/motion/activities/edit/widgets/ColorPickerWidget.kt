/*
 * Edits one colour held as HSV floats plus a separate alpha: setColor splits an ARGB int into
 * them, each touch changes the components of the band it lands in, and getColor joins them back
 * into ARGB. The band widths come from barWidth and squareSize. Both onDraw and onTouchEvent read
 * them, so what is drawn and what a touch hits stay lined up. Each touch redraws and reports the
 * new colour to colorChangeListener.
 */
package com.prinovo.app.motion.activities.edit.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.prinovo.app.motion.scene.SceneHolder

/**
 * A colour chooser: saturation across and brightness down the square on the left, hue on the bar
 * beside it, and opacity on the last bar when alpha is allowed. Each touch reports the new colour.
 */
class ColorPickerWidget(context: Context, attributeSet: AttributeSet? = null) : View(context, attributeSet) {
    interface ColorChangeCallback { fun onColorChanged(color: Int) }
    /** Asks for the full-screen picker, starting from [color]. */
    interface ColorPickRequestListener { fun onColorPickRequested(color: Int) }
    interface OnSpoidEventListener {
        fun onSpoidTouchStart()
        fun onSpoidMove()
        fun onSpoidTouchEnd()
    }

    /**
     * Index 0 is hue in degrees, index 1 saturation and index 2 brightness, both 0..1. Alpha is
     * kept in its own field because HSV has no alpha.
     */
    private val hsv = FloatArray(3)
    private var alpha = 255
    private var allowAlpha = true
    private var colorChangeListener: ColorChangeCallback? = null
    private var pickRequestListener: ColorPickRequestListener? = null
    private var spoidEventListener: OnSpoidEventListener? = null
    private var sceneHolder: SceneHolder? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun getColor(): Int = Color.HSVToColor(alpha, hsv)
    fun setColor(color: Int) {
        Color.colorToHSV(color, hsv)
        // With alpha off, the incoming colour's alpha is dropped and the picker stays opaque.
        alpha = if (allowAlpha) Color.alpha(color) else 255
        invalidate()
    }
    fun getAllowAlpha() = allowAlpha
    fun setAllowAlpha(allow: Boolean) {
        allowAlpha = allow
        // Turning alpha off resets it to opaque, so getColor can't keep a transparency the user
        // can no longer see or change.
        if (!allow) alpha = 255
        invalidate()
    }
    fun setOnColorChangeListener(listener: ColorChangeCallback?) { colorChangeListener = listener }
    fun setPalletteClickListener(listener: ColorPickRequestListener?) { pickRequestListener = listener }
    fun setSpoidEventListener(listener: OnSpoidEventListener?) { spoidEventListener = listener }
    fun setSceneHolder(holder: SceneHolder?) { sceneHolder = holder }
    fun getSceneHolder() = sceneHolder

    /** Hands the current colour to whoever opens the full-screen picker. */
    fun requestPalette() {
        pickRequestListener?.onColorPickRequested(getColor())
    }

    /**
     * Each bar is an eighth of the width: at 800 px a bar is 100 px.
     */
    private val barWidth get() = width / 8f
    /**
     * The square takes what the bars leave: at 800 px, 600 with the alpha bar and 700 without.
     */
    private val squareSize get() = width - barWidth * (if (allowAlpha) 2 else 1)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no size given (0), the width falls back to 240 dp. The height is always three
        // quarters of the width, e.g. 800 gives 600.
        val w = MeasureSpec.getSize(widthMeasureSpec).takeIf { it > 0 } ?: (240 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(w, (w * 0.75f).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val s = squareSize
        val h = height.toFloat()
        // White to the hue at full strength, left to right, gives saturation across. The black
        // overlay below adds brightness down, matching the touch mapping.
        paint.shader = LinearGradient(0f, 0f, s, 0f, Color.WHITE, Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f)), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, s, h, paint)
        paint.shader = LinearGradient(0f, 0f, 0f, h, 0, Color.BLACK, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, s, h, paint)
        // Seven evenly spaced stops, red at both ends, put hue 0 at the top and 360 at the bottom,
        // as fy * 360 reads it.
        paint.shader = LinearGradient(0f, 0f, 0f, h, intArrayOf(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED), null, Shader.TileMode.CLAMP)
        canvas.drawRect(s, 0f, s + barWidth, h, paint)
        if (allowAlpha) {
            // Opaque at the top and clear at the bottom, the inverse of fy that the touch code
            // uses for alpha.
            paint.shader = LinearGradient(0f, 0f, 0f, h, Color.HSVToColor(255, hsv), Color.HSVToColor(0, hsv), Shader.TileMode.CLAMP)
            canvas.drawRect(s + barWidth, 0f, width.toFloat(), h, paint)
        }
        // Clears the shader so the next draw starts from a plain paint.
        paint.shader = null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_MOVE) {
            // Clamped, so a drag past the top or bottom edge holds the end value.
            val fy = (event.y / height).coerceIn(0f, 1f)
            when {
                event.x < squareSize -> {
                    hsv[1] = (event.x / squareSize).coerceIn(0f, 1f)
                    hsv[2] = 1f - fy
                }
                // With no alpha bar, everything right of the square counts as hue.
                event.x < squareSize + barWidth || !allowAlpha -> hsv[0] = fy * 360f
                else -> alpha = ((1f - fy) * 255).toInt()
            }
            invalidate()
            // Only down and move report a colour; up and cancel change nothing.
            colorChangeListener?.onColorChanged(getColor())
        }
        // Always claims the event, so the moves of a drag keep arriving.
        return true
    }
}
