/*
 * Handles a tap on one option of a choice parameter. When the tapped index differs from the stored
 * value, it updates the selected element through two lenses that reach the effect via
 * section.effectLens: one marks the effect as locally applied, the other writes the index into the
 * parameter map.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.userparam.ChoiceInfo
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import com.prinovo.app.motion.lens.PropertyLens
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper.updateScene

class ChoiceClickListener(private val info: ChoiceInfo, private val index: Int, private val fragment: EditFragment, private val section: EditFragment.ParameterSection, private val parameter: UserParameter) : View.OnClickListener {
    override fun onClick(view: View) {
        // Tapping the option that is already chosen leaves the scene untouched, so no update is
        // recorded.
        if (info.value != index) {
            updateScene(fragment) { _, el ->
                val locallyAppliedLens = PropertyLens(SceneElement::class, KeyableVisualEffectRef::locallyApplied.returnType, section.effectLens, KeyableVisualEffectRef::locallyApplied)
                val parametersLens = PropertyLens(SceneElement::class, KeyableVisualEffectRef::parameters.returnType, section.effectLens, KeyableVisualEffectRef::parameters)
                // Mark the effect as locally applied, then store the chosen value under the parameter's name
                parametersLens.modify(locallyAppliedLens.set(el, true)) {
                    // Map plus replaces any entry under the same name, e.g. {"mode"→1} + ("mode"
                    // to 2) yields {"mode"→2}.
                    it + Pair(parameter.name, KeyableUserParameterValue(index))
                }
            }
        }
    }
}
