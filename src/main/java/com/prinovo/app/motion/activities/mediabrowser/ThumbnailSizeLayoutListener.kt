/*
 * Waits until a ThumbnailView has been measured, then copies its width and height into the
 * activity's VideoTrimView through setSize, once.
 */
package com.prinovo.app.motion.activities.mediabrowser

import android.view.View
import android.view.ViewTreeObserver

import com.prinovo.widget.ThumbnailView
import com.prinovo.widget.VideoTrimView
import com.prinovo.app.motion.activities.MediaBrowserActivity as MediaBrowser4

import com.prinovo.motioz.R.id as ViewIds

private class ThumbnailSizeLayoutListener(
    private val it: View,
    private val that: MediaBrowser4
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Zero-sized passes before measurement are skipped, and the listener stays attached until
        // a real size arrives.
        if (it.measuredWidth > 0 && it.measuredHeight > 0) {
            it.viewTreeObserver.run {
                removeOnGlobalLayoutListener(this@ThumbnailSizeLayoutListener)
                // The observed view must be a ThumbnailView or the cast throws; setSize gets the
                // laid-out width and height, not the measured ones checked above.
                that.findViewById<VideoTrimView>(ViewIds.videoTrimView).setSize(
                    (it as ThumbnailView).width,
                    it.height
                )
            }
        }
    }
}
