/*
 * Builds the callback a spinner calls with its integer position. The position becomes a clamped
 * float, is shown in the panel, is written as a keyed value through the accessor and is echoed in
 * the value label.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.lens.Lens as PropertyAccessor

internal fun SpinnerValueLambda(step: Float, parameter: UserParameter, accessor: PropertyAccessor<SceneElement, Keyable<Float>>?, valueLabel: TextView, fragment: ParamEditFragment, panel: ParamEditFragment.ParamEditor.ParamPanel, valueView: TextView) = object : Function1<Int, Unit> {
    private val step = step
    private val parameter = parameter
    private val accessor = accessor
    private val valueLabel = valueLabel
    private val fragment = fragment
    private val panel = panel
    private val valueView = valueView

    override fun invoke(p1: Int) {
        onSpinnerValueChanged(p1)
    }

    fun onSpinnerValueChanged(it: Int) {
        // The parameter must be a UserParameter.Spinner, or the cast throws. For example, step 0.5
        // and position 7 give 3.5, and with maxValue 3 the result is clamped to 3.
        val spinnerValue = ((it).toFloat() * this.step).coerceIn((this.parameter as UserParameter.Spinner).minValue, (this.parameter as UserParameter.Spinner).maxValue)
        ParamEditFragment.ParamEditor.ParamPanel.updateValue(this.fragment, this.parameter, this.panel, this.valueView, spinnerValue)
        // Write the value into the element through the accessor, keyed at the current time.
        val accessor = this.accessor
        // Without an accessor only the panel display changes, and the element is left untouched.
        if (accessor != null) {
            EditFragmentHelper.applyEdit(this.fragment) { scene, el ->
                accessor.update(el) { k -> k.copyWithValueForTime(scene, el, EditFragmentHelper.keyframeTime(this.fragment), spinnerValue) }
            }
        }
        // The label text is refreshed only while the label is visible.
        if (this.valueLabel.getVisibility() == View.VISIBLE) {
            this.valueLabel.setText(ParamEditFragment.valueText(this.fragment, this.parameter))
        }
    }
}
