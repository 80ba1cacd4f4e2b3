/*
 * Lazily builds a debug message about handle radii and canvas scale; the radius is read through
 * its shared reference only when invoked, not at construction.
 */
package com.prinovo.app.motion.scene

import com.prinovo.nanovg.UCanvas
import kotlin.jvm.internal.Ref

private class HandleLogMessage(
    private val radius: Ref.FloatRef,
    private val selectedShapeHandleRadius: Float,
    private val shapeHandleRadius: Float,
    private val canvas: UCanvas
) : () -> String {
    override fun invoke(): String =
        "drawLiveHandle: r=${radius.element} selr=$selectedShapeHandleRadius hr=$shapeHandleRadius scale=${canvas.scale()}"
}
