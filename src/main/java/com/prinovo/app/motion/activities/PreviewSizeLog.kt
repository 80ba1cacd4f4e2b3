/*
 * Lazy debug message reporting the new preview width and height from updatePreviewSurface.
 */
package com.prinovo.app.motion.activities

internal class PreviewSizeLog(val previewWidth: Int, val previewHeight: Int) : Function0<String> {
    override fun invoke(): String = "updatePreviewSurface : Change Preview Size: $previewWidth, $previewHeight"
}
