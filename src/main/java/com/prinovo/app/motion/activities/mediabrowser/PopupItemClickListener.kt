/*
 * Handles a tap on a popup row by using its position as an index into the activity's mediaList,
 * passing that item to onMediaSelected, then closing the popup.
 */
package com.prinovo.app.motion.activities.mediabrowser

import com.prinovo.app.motion.activities.MediaBrowserActivity as MediaBrowser4
import android.view.View
import android.widget.AdapterView
import android.widget.ListPopupWindow

internal class PopupItemClickListener(
    private val that: MediaBrowser4,
    private val popupWindow: ListPopupWindow
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // With an empty list nothing is selected, but the popup still closes; otherwise positions
        // must match mediaList order.
        if (that.mediaList.isNotEmpty()) {
            that.onMediaSelected(that.mediaList[position])
        }
        popupWindow.dismiss()
    }
}
