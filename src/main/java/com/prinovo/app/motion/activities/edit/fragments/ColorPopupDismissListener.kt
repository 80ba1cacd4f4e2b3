/*
 * When the popup is dismissed, detaches the color widget from the Track's ColorView, and does
 * nothing once the fragment is no longer added or has no view.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.widget.PopupWindow
import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.motioz.R.id as ViewIds

internal class ColorPopupDismissListener(private val track: Track) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        if (track.isAdded) {
            track.view?.findViewById<ColorView>(ViewIds.colorView)?.colorWidget = null
        }
    }
}
