/*
 * Packs the browser activity's updateMultiMode into a two-argument function, forwarding each media
 * item and multi-mode flag unchanged.
 */
package com.prinovo.app.motion.activities.mediabrowser

import com.prinovo.app.motion.activities.MediaBrowserActivity as MediaBrowser4
import media.MediaSummary

private class MultiModeUpdateFunction(
    private val that: MediaBrowser4
) : Function2<MediaSummary, Boolean, Unit> {

    override fun invoke(
        mediaSummary: MediaSummary,
        multiMode: Boolean
    ) {
        that.updateMultiMode(mediaSummary, multiMode)
    }
}
