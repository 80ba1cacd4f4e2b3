package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.PopupWindow
import app.frames.ColorPickerDialog
import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.app.motion.activities.edit.widgets.ColorPickerWidget
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.motioz.R

/** Shows the picked colour on the swatch and writes it to the parameter at the playhead. */
internal class ParameterColorChangeListener(
    private val view: View,
    private val fragment: EditFragment,
    private val section: EditFragment.ParameterSection,
    private val parameter: UserParameter
) : ColorPickerWidget.ColorChangeCallback {
    override fun onColorChanged(color: Int) {
        (view as ColorView).color = color
        section.setColor(parameter, color)
    }
}

/** Closes the popup picker and opens the full-screen one for the same parameter. */
internal class ParameterPaletteClickListener(
    private val fragment: EditFragment,
    private val dialog: ColorPickerDialog,
    private val section: EditFragment.ParameterSection,
    private val parameter: UserParameter
) : ColorPickerWidget.ColorPickRequestListener {
    override fun onColorPickRequested(color: Int) {
        dialog.dismiss()
        fragment.launchColorPicker(section, parameter, color, dialog.colorPicker.getAllowAlpha())
    }
}

/** Detaches the closed picker from the row's swatch. */
internal class ColorPickerDismissListener(private val row: EditFragment.ParameterSection.ParameterRowBinder) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        row.rowView.findViewById<ColorView>(R.id.colorView).colorWidget = null
    }
}
