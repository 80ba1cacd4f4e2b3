/*
 * Applies a deferred timeline update in a fixed order. It reapplies the activity's timelineScale
 * to the timeline recycler's layout manager, then selects the item at position, then clears
 * pendingScroll.
 */
package com.prinovo.app.motion.activities

import com.prinovo.app.motion.activities.edit.widgets.TimelineLayoutManager
import com.prinovo.widget.RecyclerViewEx
import com.prinovo.motioz.R.id as ViewIds

@Suppress("OVERRIDE_BY_INLINE")
internal class TimelineScrollRunnable(val activity: EditActivity, val position: Long): Runnable {
    override inline fun run() {
        (activity.findViewById<RecyclerViewEx>(ViewIds.timelineRecycler).layoutManager as TimelineLayoutManager).setScale(activity.timelineScale)
        activity.adapter.selectItem(position)
        activity.pendingScroll = 0
    }
}
