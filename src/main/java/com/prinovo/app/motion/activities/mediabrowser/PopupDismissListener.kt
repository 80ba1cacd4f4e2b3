package com.prinovo.app.motion.activities.mediabrowser

import android.widget.PopupWindow

import androidx.constraintlayout.widget.ConstraintLayout

import com.prinovo.motioz.R.id as ViewIds

private class PopupDismissListener(
    private val that: MediaBrowser4
) : PopupWindow.OnDismissListener {

    /**
     * Every dismissal is relayed as a click on the dropdown layout.
     */
    override fun onDismiss() {
        that.findViewById<ConstraintLayout>(ViewIds.dropdownLayout).performClick()
    }
}
