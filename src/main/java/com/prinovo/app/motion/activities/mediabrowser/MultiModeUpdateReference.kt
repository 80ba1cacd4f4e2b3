/*
 * Exposes the activity's updateMultiMode as a function value; each call passes the media summary
 * and multi-mode flag straight through.
 */
package com.prinovo.app.motion.activities.mediabrowser

import com.prinovo.app.motion.activities.MediaBrowserActivity as MediaBrowser4
import media.MediaSummary

private class MultiModeUpdateReference(
    private val that: MediaBrowser4
) : Function2<MediaSummary, Boolean, Unit> {

    override fun invoke(mediaSummary: MediaSummary, multiMode: Boolean) {
        that.updateMultiMode(mediaSummary, multiMode)
    }
}
