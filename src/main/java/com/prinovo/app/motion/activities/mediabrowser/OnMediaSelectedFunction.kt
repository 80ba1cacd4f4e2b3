/*
 * Wraps the browser activity's onMediaSelected as a one-argument function that hands each
 * MediaSummary straight to the activity.
 */
package com.prinovo.app.motion.activities.mediabrowser

import com.prinovo.app.motion.activities.MediaBrowserActivity as MediaBrowser4
import media.MediaSummary

private class OnMediaSelectedFunction(
    private val that: MediaBrowser4
) : Function1<MediaSummary, Unit> {

    override fun invoke(o: MediaSummary) {
        that.onMediaSelected(o)
    }
}
