/*
 * Handles the picker's palette request by opening ColorPickerActivity for a result. It builds the
 * same element-to-color lens chain that ColorChangeListener uses. It passes the current color, the
 * dialog's alpha setting and the lens's toString text as extras.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.content.Intent
import com.prinovo.app.motion.activities.ColorPickerActivity
import com.prinovo.app.motion.activities.edit.fragments.EditFragment2.ParamItemHolder
import com.prinovo.app.motion.activities.edit.widgets.ColorPickerWidget
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.userparam.UserParameter
import app.frames.ColorPickerDialog
import com.prinovo.app.motion.lens.MapEntryLens as NamedPropertyAccessor
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2

class PalettePickListener(private val fragment: EditFragment2, private val dialog: ColorPickerDialog, private val holder: ParamItemHolder, private val parameter: UserParameter) : ColorPickerWidget.ColorPickRequestListener {
		override fun onColorPickRequested(color: Int) {
			val paramLens = holder.propertyAccessor()
			// The named entry's type is the first type argument of the parameter lens's type; the
			// !! throws if that argument has no type.
			val memberLens = NamedPropertyAccessor(SceneElement::class, paramLens.type.arguments[0].type!!, paramLens, parameter.name)
			val colorLens = PropertyAccessor2(SceneElement::class, ColorValueAccessor.returnType, memberLens, ColorValueAccessor)
			val intent = Intent(
				fragment.activity,
				ColorPickerActivity::class.java
			)
			intent.putExtra("CURRENT_COLOR", color)
			intent.putExtra("ALLOW_ALPHA", dialog.pickerWidget().getAllowAlpha())
			intent.putExtra("COLOR_LENS", colorLens.toString())
			// The result comes back to this fragment's onActivityResult under request code 100.
			fragment.startActivityForResult(intent, 100)
		}
	}
