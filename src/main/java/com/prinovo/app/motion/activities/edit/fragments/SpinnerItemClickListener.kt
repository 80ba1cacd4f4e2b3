/*
 * Handles a tap on one component row of a 3D vector parameter. It reads the parameter's keyable
 * Vector3D at the current time through a lens chain running from the scene element through the
 * effect's parameters map. It then makes the tapped row the activated one, moves the spinner to
 * that component's value and needle colour, and refreshes the row.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.widget.ValueSpinner
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.lens.MapEntryLens as BoundPropertyBinding
import com.prinovo.app.motion.lens.Lens as PropertyAccessor
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2
import kotlin.math.roundToInt

internal class SpinnerItemClickListener(
    val section: EditFragment.ParameterSection,
    val parameter: UserParameter,
    val fragment: EditFragment,
    val propVals: List<XYZPropVal>,
    val selected: XYZPropVal,
    val spinner: ValueSpinner,
    val valueView: TextView,
    val rowView: View,
    val binder: EditFragment.ParameterSection.ParameterRowBinder,
    val propertyId: String
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Lens from the scene element down to this parameter's 3D vector value
        val userParameters = PropertyAccessor2(SceneElement::class, VisualEffectParametersGetter.returnType, section.effectLens, VisualEffectParametersGetter)
        val pair = parameter.name to KeyableUserParameterValue(0.0f)
        val type = userParameters.type.arguments[0].type!!
        val parameterBinding = BoundPropertyBinding(SceneElement::class, type, userParameters, pair.first, pair.second)
        val vectorProperty: PropertyAccessor<SceneElement, Keyable<Vector3D>> = PropertyAccessor2(SceneElement::class, Vec3DValueGetter.returnType, parameterBinding, Vec3DValueGetter)
        // With no selected element the click does nothing, and activation, spinner and row all
        // stay as they were.
        val element = EditFragmentHelper.selectedElement(fragment) ?: return
        val value = vectorProperty.get(element).valueAtTime(element.fractionalTime(EditFragmentHelper.currentTime(fragment)))
        // Every row is cleared before selected is set, so selected ends up the only activated row
        // in the list, even if it was already active.
        for (propVal in propVals) {
            propVal.view.isActivated = false
        }
        selected.view.isActivated = true
        spinner.needleColor = selected.needleColor
        // The component is rounded to the nearest integer for the spinner, so 2.4 becomes 2 and
        // 2.5 becomes 3. A NaN component makes roundToInt throw.
        spinner.value = selected.get(value).roundToInt()
        // The spinner is invalidated so that it redraws with its new needle colour and value.
        spinner.invalidate()
        EditFragment.ParameterSection.ParameterRowBinder.refreshRow(fragment, parameter, section, valueView, rowView, binder, propertyId)
    }
}
