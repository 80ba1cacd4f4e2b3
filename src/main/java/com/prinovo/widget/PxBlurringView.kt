package com.prinovo.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

/**
 * Shows a blurred copy of another view under it: that view is drawn at 1/downsampleFactor of its
 * size, box-blurred over blurRadius pixels of the small copy, drawn back at full size and covered
 * with the overlay colour.
 */
class PxBlurringView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var blurredView: View? = null
    private var blurRadius = 15
    private var downsampleFactor = 8
    private var overlayColor = Color.TRANSPARENT

    fun setBlurredView(view: View) {
        blurredView = view
    }

    fun setBlurRadius(radius: Int) {
        blurRadius = radius
        invalidate()
    }

    fun setDownsampleFactor(factor: Int) {
        downsampleFactor = factor.coerceAtLeast(1)
        invalidate()
    }

    fun setOverlayColor(color: Int) {
        overlayColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val view = blurredView
        if (view != null && view.width > 0 && view.height > 0) {
            val small = Bitmap.createBitmap(
                (view.width / downsampleFactor).coerceAtLeast(1),
                (view.height / downsampleFactor).coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
            val smallCanvas = Canvas(small)
            smallCanvas.scale(small.width / view.width.toFloat(), small.height / view.height.toFloat())
            view.draw(smallCanvas)
            boxBlur(small, blurRadius)
            canvas.save()
            canvas.translate(view.x - x, view.y - y)
            canvas.scale(view.width / small.width.toFloat(), view.height / small.height.toFloat())
            canvas.drawBitmap(small, 0f, 0f, null)
            canvas.restore()
        }
        canvas.drawColor(overlayColor)
    }

    private fun boxBlur(bitmap: Bitmap, radius: Int) {
        if (radius < 1) return
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        val rowsDone = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        blurLines(pixels, rowsDone, w, h, 1, w, radius)
        blurLines(rowsDone, pixels, h, w, w, 1, radius)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    /**
     * Each of [lines] lines of [length] pixels ([step] apart, lines starting [lineStep] apart) gets
     * the mean of the 2 * radius + 1 pixels around each pixel, the edge pixels repeated past the ends.
     */
    private fun blurLines(src: IntArray, dst: IntArray, length: Int, lines: Int, step: Int, lineStep: Int, radius: Int) {
        val n = 2 * radius + 1
        for (line in 0 until lines) {
            val start = line * lineStep
            for (i in 0 until length) {
                var a = 0
                var r = 0
                var g = 0
                var b = 0
                for (k in -radius..radius) {
                    val c = src[start + (i + k).coerceIn(0, length - 1) * step]
                    a += c ushr 24
                    r += (c shr 16) and 0xff
                    g += (c shr 8) and 0xff
                    b += c and 0xff
                }
                dst[start + i * step] = ((a / n) shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }
}
