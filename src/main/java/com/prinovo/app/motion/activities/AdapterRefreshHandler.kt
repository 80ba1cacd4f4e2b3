package com.prinovo.app.motion.activities

import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R.id as ViewIds

/**
 * Handles notification that the list data has changed.
 *
 * Calls `notifyDataSetChanged()` on the adapter of the audio list, if it has one.
 */
class AdapterRefreshHandler(
    val activity: EditActivity
) {

    /**
     * The Unit argument is never read; nothing happens without an adapter.
     */
    operator fun invoke(ignored: Unit) {
        activity.findViewById<RecyclerView>(ViewIds.audioList).adapter?.notifyDataSetChanged()
    }
}
