package com.prinovo.app.motion.activities

import android.view.View
import com.prinovo.motioz.R
import com.prinovo.widget.ActionPopup
import media.MediaSummary

/**
 * Shows a popup menu with media items for selection.
 *
 * @param mediaList List of available media items to display.
 * @param activity Host activity used for resources and callbacks.
 */
class MediaMenuClickListener(
    val mediaList: List<MediaSummary>,
    val activity: EditActivity
) {

    fun showMediaMenu(view: View) {
        // With an empty list no popup is shown.
        if (mediaList.isNotEmpty()) {
            val popup = ActionPopup(activity)

            mediaList.forEach {
                // Items without a bucket name are listed as "?"; each entry selects its own item.
                popup.addItem(it.bucketDisplayName ?: "?") {
                    MediaItemSelectAction(activity, it).select()
                }
            }

            popup.setWidth(activity.resources.getDimensionPixelSize(R.dimen.popupMenuWidth))
            // The callback given to showAt runs ScrollResetAction.
            popup.showAt(view) { ScrollResetAction(activity).reset() }
        }
    }
}
