/*
 * Runnable wrapper that calls schedulePreviewUpdate for the activity when run.
 */
package com.prinovo.app.motion.activities

internal class PreviewUpdateRunnable(private val activity: EditActivity) : Runnable {
    override fun run() {
        schedulePreviewUpdate(activity)
    }
}
