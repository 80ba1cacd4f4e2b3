/*
 * Constant lazy debug message naming refreshPreview's call to updatePreviewEditMode.
 */
package com.prinovo.app.motion.activities

internal object RefreshPreviewLog : Function0<String> {
    override fun invoke(): String = "refreshPreview calling updatePreviewEditMode"
}
