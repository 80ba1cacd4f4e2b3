package com.prinovo.nanovg

import android.content.Context

/** Draws on the current frame of the NanoVG instance [nvg]; [context] gives the resources. */
class UCanvas(val context: Context, private val nvg: NanoVgContext) {
    fun drawLine(x1: Float, y1: Float, x2: Float, y2: Float, paint: Paint) {
        val h = nvg.handle
        NanoVGWrapper.beginPath(h)
        NanoVGWrapper.moveTo(h, x1, y1)
        NanoVGWrapper.lineTo(h, x2, y2)
        paint.strokeColor.let { NanoVGWrapper.strokeColor(h, it.r, it.g, it.b, it.a) }
        NanoVGWrapper.strokeWidth(h, paint.width)
        NanoVGWrapper.stroke(h)
    }
}

object CanvasUtils {
    fun getDimension(canvas: UCanvas, id: Int) = canvas.context.resources.getDimension(id)
}
