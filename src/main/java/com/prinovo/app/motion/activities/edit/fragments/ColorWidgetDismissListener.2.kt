/*
 * Creates the dismiss callback for the color picker popup. It clears the link from the row's
 * ColorView to the picker widget that ColorSwatchClickListener sets when it opens the dialog.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.widget.PopupWindow
import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.app.motion.activities.edit.fragments.EditFragment2.ParamItemHolder.ParamRowBinder
import com.prinovo.motioz.R.id as ViewIds

internal fun ColorWidgetDismissListener(binder: ParamRowBinder) = object : PopupWindow.OnDismissListener {
		override fun onDismiss() {
			binder.row.findViewById<ColorView>(ViewIds.colorView).colorWidget = null
		}
	}
