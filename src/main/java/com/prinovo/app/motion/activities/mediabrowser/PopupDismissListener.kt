/*
 * Reacts to a popup window closing by calling performClick on the activity's dropdownLayout, so
 * that layout's click handler runs on every dismissal, however the popup was closed.
 */
package com.prinovo.app.motion.activities.mediabrowser

import com.prinovo.app.motion.activities.MediaBrowserActivity as MediaBrowser4
import android.widget.PopupWindow

import androidx.constraintlayout.widget.ConstraintLayout

import com.prinovo.motioz.R.id as ViewIds

internal class PopupDismissListener(
    private val that: MediaBrowser4
) : PopupWindow.OnDismissListener {

    override fun onDismiss() {
        that.findViewById<ConstraintLayout>(ViewIds.dropdownLayout).performClick()
    }
}
