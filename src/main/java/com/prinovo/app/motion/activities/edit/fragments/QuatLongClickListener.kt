/*
 * On a long press of one orientation row, the row's part of the parameter's quaternion is set to
 * zero. The quaternion is first sampled at the current time. Every row's text is then refreshed
 * from the result, and the new value is stored as a keyframe through a lens chain: the effect's
 * parameter map, then the entry under the parameter name, then quatValue.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import kotlin.math.roundToInt
import com.prinovo.app.motion.lens.MapEntryLens as MapValueLens
import com.prinovo.app.motion.lens.PropertyLens
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper.updateScene

class QuatLongClickListener(private val section: EditFragment.ParameterSection, private val parameter: UserParameter, private val fragment: EditFragment,
                            private val row: OrientationPropVal,
                            private val rows: List<OrientationPropVal>
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val parametersLens = PropertyLens(SceneElement::class, KeyableVisualEffectRef::parameters.returnType, section.effectLens, KeyableVisualEffectRef::parameters)
        val entry = parameter.name to KeyableUserParameterValue(0f)
        // The entry lens is keyed by parameter.name. The lens is built before the selection check
        // so it can be read immediately below.
        val valueLens = MapValueLens(SceneElement::class, parametersLens.type.arguments[0].type!!, parametersLens, entry.first, entry.second)
        val lens = PropertyLens(SceneElement::class, KeyableUserParameterValue::quatValue.returnType, valueLens, KeyableUserParameterValue::quatValue)
        // Without a selected element, the press is reported as not consumed and nothing changes.
        val el = fragment.selectedElement() ?: return false
        val value = lens[el].valueAtTime(el.fractionalTime(EditFragmentHelper.currentTime(fragment)))
        // row.set yields the quaternion with this row's part set to 0f, which is both displayed
        // and stored.
        val new = row.set(value, 0f)
        rows.forEach {
            // Each row shows its reading rounded to a whole number, e.g. 12.6 becomes "13".
            it.view.text = it.get(new).roundToInt().toString()
        }
        // The lenses are rebuilt here because they must apply to the element passed in by
        // updateScene.
        updateScene(fragment) { scene, el ->
            val locallyAppliedLens = PropertyLens(SceneElement::class, KeyableVisualEffectRef::locallyApplied.returnType, section.effectLens, KeyableVisualEffectRef::locallyApplied)
            val paramsLens = PropertyLens(SceneElement::class, KeyableVisualEffectRef::parameters.returnType, section.effectLens, KeyableVisualEffectRef::parameters)
            val paramEntry = parameter.name to KeyableUserParameterValue(0f)
            val paramValueLens = MapValueLens(SceneElement::class, paramsLens.type.arguments[0].type!!, paramsLens, paramEntry.first, paramEntry.second)
            val quatLens = PropertyLens(SceneElement::class, KeyableUserParameterValue::quatValue.returnType, paramValueLens, KeyableUserParameterValue::quatValue)
            // locallyApplied is set first, and the quaternion edit is applied to that result, so
            // both changes end up in the one returned element.
            quatLens.modify(locallyAppliedLens.set(el, true)) {
                it.copyWithValueForTime(scene, el, fragment.currentTime, new)
            }
        }
        // Returning true consumes the long press.
        return true
    }
}
