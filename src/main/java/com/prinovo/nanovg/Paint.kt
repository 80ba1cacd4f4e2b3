package com.prinovo.nanovg

import com.prinovo.app.motion.scene.SolidColor

/** Stroke settings handed to [NanoVGWrapper] when a shape is drawn. */
class Paint {
    var width = 1f
        private set
    var strokeColor: SolidColor = SolidColor.BLACK
        private set

    fun setStrokeWidth(width: Float) { this.width = width }
    fun setColor(color: SolidColor) { strokeColor = color }
}
