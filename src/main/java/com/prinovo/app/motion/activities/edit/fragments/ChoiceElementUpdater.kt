/*
 * Builds the updated scene element when a selector choice is picked. Two property lenses hang off
 * the section's effect lens: one on the effect's locally applied flag and one on its parameter
 * map. The flag is set first, and the map is then updated on that result, so both changes land in
 * the one element returned.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.userparam.ChoiceInfo
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor

internal class ChoiceElementUpdater(val section: EffectSettingsAdapter, val parameter: UserParameter, val choice: ChoiceInfo) :
    (Scene, SceneElement) ->SceneElement
{
    override fun invoke(p1: Scene, p2: SceneElement): SceneElement {
        // Both lenses share section.effectLens as their parent, so they reach the same effect on
        // the element.
        val locallyAppliedLens = PropertyAccessor(SceneElement::class, LocallyAppliedProperty.returnType, section.effectLens, LocallyAppliedProperty)
        val parametersLens = PropertyAccessor(SceneElement::class, ParametersProperty.returnType, section.effectLens, ParametersProperty)
        // mark the effect as locally applied, then store the chosen value
        return parametersLens.update(locallyAppliedLens.set(p2, true), ParameterValueAdder(parameter, choice))
    }
}
