/*
 * Applies a slider position to one component of a vector effect parameter on the selected element.
 * A lens chain runs from the section's effect through its parameter map and the entry for this
 * parameter's name to the vector value. The value sampled at the current playback time has the
 * activated row's component replaced, every row then shows the result, and the new value goes to
 * updateElement through ResetValueInSceneLambda.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.lens.MapEntryLens as MapEntryAccessor
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor
import kotlin.math.roundToInt

internal class SliderValueListener(private val section: EditFragment.ParameterSection, private val parameter: UserParameter, private val fragment: EditFragment, private val rows: List<XYZPropVal>) : (Int) -> Unit {
    override fun invoke(to: Int) {
        applyValue(to)
    }
    fun applyValue(to: Int) {
        // effect -> parameter map -> entry for this parameter -> vector value
        val effectLens = section.effectLens
        val parametersLens = PropertyAccessor(SceneElement::class, VisualEffectParametersGetter.returnType, effectLens, VisualEffectParametersGetter)
        val entry = parameter.name to KeyableUserParameterValue(0f)
        val entryType = parametersLens.type.arguments[0].type!!
        val entryLens = MapEntryAccessor(SceneElement::class, entryType, parametersLens, entry.first, entry.second)
        val accessor = PropertyAccessor(SceneElement::class, Vec3ValueAccessor.returnType, entryLens, Vec3ValueAccessor)
        // The lenses are built first, but nothing is read or written when no element is selected.
        val el = EditFragmentHelper.getSelectedElement(fragment) ?: return
        val time = EditFragmentHelper.getPlaybackTime(fragment)
        // Playback time is turned into the element's fractional time before the keyable value is
        // sampled.
        val frac = el.fractionalTime(time)
        val value = accessor.get(el).valueAtTime(frac) // current value
        // Exactly one row must be activated: with none, single throws NoSuchElementException, and
        // with several it throws IllegalArgumentException.
        val modifiedVal = rows.single { it.view.isActivated }.set(value, to.toFloat())
        for (row in rows) {
            // Each row shows its rounded component; for example, 12.6 is shown as 13, and a NaN
            // component makes roundToInt throw.
            row.view.text = row.get(modifiedVal).roundToInt().toString()
        }
        EditFragmentHelper.updateElement(fragment, ResetValueInSceneLambda(section, accessor, fragment, modifiedVal))
    }

}
