/*
 * Forwards each MediaSummary it receives to the activity's onMediaSelected, letting that method be
 * passed as a one-argument function.
 */
package com.prinovo.app.motion.activities.mediabrowser

import com.prinovo.app.motion.activities.MediaBrowserActivity as MediaBrowser4
import media.MediaSummary

internal class PopupMediaSelectedFunction(
    private val that: MediaBrowser4
) : Function1<MediaSummary, Unit> {

    override fun invoke(mediaSummary: MediaSummary) {
        that.onMediaSelected(mediaSummary)
    }
}
