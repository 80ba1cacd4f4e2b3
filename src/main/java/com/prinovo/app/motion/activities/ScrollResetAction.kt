package com.prinovo.app.motion.activities

import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R.id as ViewIds

/**
 * Tells the adapter of the media list, if it has one, that its first row changed.
 */
class ScrollResetAction(
    private val activity: EditActivity
) {

    fun reset() {
        // Does nothing when the media list has no adapter.
        activity.findViewById<RecyclerView>(ViewIds.mediaList).adapter?.notifyItemChanged(0)
    }
}
