/*
 * Takes a time value and, when the adapter's current item is a video, stores it in the shared
 * LongRef and seeks the activity's player there.
 */
package com.prinovo.app.motion.activities.mediabrowser

import com.prinovo.app.motion.activities.MediaBrowserActivity as MediaBrowser4
import app.mediabrowser.MediaAdapter
import media.MediaType
import kotlin.jvm.internal.Ref

private class VideoPositionUpdater(
    private val adapter: MediaAdapter,
    private val position: Ref.LongRef,
    private val that: MediaBrowser4
) : Function1<Long, Unit> {

    override fun invoke(time: Long) {
        // Other item types leave position unchanged; a null player only skips the seek.
        if (adapter.getItem(adapter.currentIndex).type == MediaType.VIDEO) {
            position.element = time
            that.player?.seekTo(position.element.toInt())
        }
    }
}
