/*
 * Runs as a Boolean callback that ignores its argument: it may scroll the media list, then shows
 * or hides the action button.
 */
package com.prinovo.app.motion.activities.mediabrowser

import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView

import com.prinovo.motioz.R.id as ViewIds
import app.mediabrowser.MediaAdapter
import com.prinovo.app.motion.activities.MediaBrowserActivity as MediaBrowser4
private class ScrollAndButtonVisibilityUpdater(
    private val refresh: Boolean,
    private val that: MediaBrowser4,
    private val formatterIndex: Int,
    private val size: Int
) : Function1<Boolean, Unit> {

    override fun invoke(value: Boolean) {
        // When refresh is set, the list smooth-scrolls to the MediaAdapter's currentIndex; any
        // other adapter type makes the cast throw.
        if (refresh) {
            val recyclerView = that.findViewById<RecyclerView>(ViewIds.mediabrowser_list)
            val adapter = recyclerView.getAdapter() as MediaAdapter
            that.findViewById<RecyclerView>(ViewIds.mediabrowser_list).smoothScrollToPosition(adapter.currentIndex)
        }
        val imageButton = that.findViewById<AppCompatImageButton>(ViewIds.actionButton)
        // Hidden only when formatterIndex equals size: index 3 with size 3 gives GONE, index 2
        // gives VISIBLE.
        imageButton.setVisibility(if (formatterIndex == size) View.GONE else View.VISIBLE)
    }
}
