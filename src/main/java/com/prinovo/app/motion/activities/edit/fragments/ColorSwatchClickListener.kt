/*
 * Opens a color picker dialog when a color swatch is tapped. It first selects the row, then seeds
 * the dialog with the swatch's current color. It wires the picker's callbacks for live color
 * changes, palette requests and spoid events. The row's ColorView is linked to the picker widget
 * while the dialog is open, and ColorWidgetDismissListener clears that link on dismiss.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.app.motion.activities.edit.fragments.EditFragment2.ParamItemHolder
import com.prinovo.app.motion.activities.edit.fragments.EditFragment2.ParamItemHolder.ParamRowBinder
import com.prinovo.app.motion.scene.userparam.UserParameter
import app.frames.ColorPickerDialog
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.motioz.R.id as ViewIds

internal class ColorSwatchClickListener(
	private val holder: ParamItemHolder,
	private val fragment: EditFragment2,
	private val binder: ParamRowBinder,
	private val parameter: UserParameter,
	private val textView: TextView,
	private val row: View
) : View.OnClickListener {
		override fun onClick(v: View?) {
			ParamRowBinder.selectRow(fragment, parameter, holder, textView, row)
			
			// The !! throws if no view is passed, and the next line requires the clicked view to
			// be a ColorView.
			var context = v!!.context
			var couleur = (v as ColorView).color
			val dialog = ColorPickerDialog(context, couleur)
			// Parameters whose key ends in chromakey get no alpha choice; PalettePickListener
			// later forwards this same flag as ALLOW_ALPHA.
			if (holder.paramKey().endsWith("chromakey")) {
				dialog.pickerWidget().setAllowAlpha(false)
			}
			dialog.pickerWidget().setOnColorChangeListener(ColorChangeListener(v, fragment, holder, parameter))
			dialog.pickerWidget().setPalletteClickListener(PalettePickListener(fragment, dialog, holder, parameter))
			dialog.pickerWidget().setSpoidEventListener(SpoidEventListener(fragment))
			dialog.setOnDismissListener(ColorWidgetDismissListener(binder))
			dialog.pickerWidget().setSceneHolder(EditFragmentHelper.getSceneHolder(fragment))
			// The link is set before show, so callbacks fired while the dialog is open can reach
			// the widget through the row's ColorView.
			binder.row.findViewById<ColorView>(ViewIds.colorView).colorWidget = dialog.pickerWidget()

			dialog.show(v)
		}
	}
