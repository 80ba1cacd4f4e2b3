/*
 * Waits for the list view's first layout with a non-zero size, then passes its height to the
 * activity's updateRecyclerHeight once.
 */
package com.prinovo.app.motion.activities.mediabrowser

import com.prinovo.app.motion.activities.MediaBrowserActivity as MediaBrowser4
import android.view.View
import android.view.ViewTreeObserver

import androidx.recyclerview.widget.RecyclerView

internal class RecyclerHeightLayoutListener(
    private val it: View,
    private val that: MediaBrowser4
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Layout passes before measurement report zero sizes, so they are skipped and the listener
        // stays registered.
        if (it.measuredWidth > 0 && it.measuredHeight > 0) {
            it.viewTreeObserver.run {
                // Removing itself first stops later layout passes from reporting the height again;
                // the view must be a RecyclerView or the cast throws.
                removeOnGlobalLayoutListener(this@RecyclerHeightLayoutListener)
                that.updateRecyclerHeight((it as RecyclerView).getHeight())
            }
        }
    }
}
