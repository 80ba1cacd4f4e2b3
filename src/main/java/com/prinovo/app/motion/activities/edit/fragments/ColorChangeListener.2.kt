/*
 * Builds the callback a color picker calls when its color changes. The callback repaints the
 * tapped swatch at once, then writes the new color into the selected scene element through a chain
 * of lenses. The edit runs inside EditFragmentHelper.updateSceneElement, which supplies the scene
 * and element.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.app.motion.activities.edit.fragments.EditFragment2.ParamItemHolder
import com.prinovo.app.motion.activities.edit.fragments.EditFragment2.ParamItemHolder.ParamRowBinder.ColorKeyableCopier
import com.prinovo.app.motion.activities.edit.fragments.EditFragment2.ParamItemHolder.ParamRowBinder.ColorValueProperty
import com.prinovo.app.motion.activities.edit.widgets.ColorPickerWidget
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.lens.MapEntryLens as NamedPropertyAccessor
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2

internal fun ColorChangeListener(view: View, fragment: EditFragment2, holder: ParamItemHolder, parameter: UserParameter) = object : ColorPickerWidget.ColorChangeCallback {
		// The view is cast to ColorView first, so a view of any other type throws
		// ClassCastException before the scene is touched.
		override fun onColorChanged(color: Int) {
			(view as ColorView).color = color

			EditFragmentHelper.updateSceneElement(fragment) { scene, element ->
				// lens: element -> user parameter value by name -> its color keyable
				val paramLens = holder.propertyAccessor()
				// The first type argument of the parameter lens's type is used as the type of the
				// named entry; the !! throws if that argument has no type.
				val memberLens = NamedPropertyAccessor(SceneElement::class, paramLens.type.arguments[0].type!!, paramLens, parameter.name)
				val colorLens = PropertyAccessor2(SceneElement::class, ColorValueProperty.returnType, memberLens, ColorValueProperty)
				// The copier receives the scene, the element, the fragment and the new color, and
				// the lens applies it to the element's color keyable.
				colorLens.update(element, ColorKeyableCopier(scene, element, fragment, color))
			}
		}
	}
