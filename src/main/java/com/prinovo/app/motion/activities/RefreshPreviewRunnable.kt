/*
 * Runnable that resets the activity's preview state first and then refreshes the preview.
 */
package com.prinovo.app.motion.activities

internal class RefreshPreviewRunnable(private val activity: EditActivity) : Runnable {
    override fun run() {
        resetPreviewState(activity)
        refreshPreview(activity)
    }
}
