package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.app.motion.activities.edit.widgets.ColorPickerWidget
import com.prinovo.motioz.R.id as ViewIds

/**
 * Color picker widget listener for color changes.
 * Shows the new color in the color view and applies it.
 */
class ColorChangeListener internal constructor(private val track: Track) : ColorPickerWidget.ColorChangeCallback {
    override fun onColorChanged(color: Int) {
        // The color view is updated before the color is applied; a missing view or color view
        // throws.
        track.view?.findViewById<ColorView>(ViewIds.colorView)!!.color = color
        track.applyColor(color)
    }

}
