/*
 * Exposes the activity's onMediaSelected as a function value, forwarding each selected
 * MediaSummary to the activity unchanged.
 */
package com.prinovo.app.motion.activities.mediabrowser

import com.prinovo.app.motion.activities.MediaBrowserActivity as MediaBrowser4
import media.MediaSummary

private class OnMediaSelectedReference(
    private val that: MediaBrowser4
) : Function1<MediaSummary, Unit> {

    override fun invoke(o: MediaSummary) {
        that.onMediaSelected(o)
    }
}
