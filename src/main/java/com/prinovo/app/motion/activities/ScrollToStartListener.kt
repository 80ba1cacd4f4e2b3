/*
 * A click listener that animates the activity's mediaList RecyclerView back to its first item,
 * whichever view was clicked.
 */
package com.prinovo.app.motion.activities

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R.id as ViewIds

/**
 * Scrolls the media list back to the start.
 */
class ScrollToStartListener(
    private val activity: EditActivity
) : View.OnClickListener {

    override fun onClick(view: View?) {
        activity.findViewById<RecyclerView>(ViewIds.mediaList).smoothScrollToPosition(0)
    }
}
