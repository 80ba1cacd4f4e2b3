/*
 * Resets preview state and then refreshes the preview; UpdateLinkedProjectsClickListener posts it
 * after updating linked projects.
 */
package com.prinovo.app.motion.activities

internal class RefreshAfterUpdateRunnable(private val activity: EditActivity) : Runnable {
    override fun run() {
        resetPreviewState(activity)
        refreshPreview(activity)
    }
}
