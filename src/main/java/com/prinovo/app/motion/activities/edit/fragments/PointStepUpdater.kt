/*
 * Applies one step to a Point parameter. It builds a lens chain from a scene element through the
 * section's effect, its parameters map and this parameter's entry down to a keyable 2D vector. It
 * reads that vector at the current time and moves the activated component. The new vector is shown
 * in every row view, then passed to EditFragmentHelper.applyChange wrapped in a
 * SceneElementValueUpdater.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.lens.MapEntryLens as BoundPropertyBinding
import com.prinovo.app.motion.lens.Lens as PropertyAccessor
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2

internal class PointStepUpdater(
    val section: EditFragment.ParameterSection,
    val parameter: UserParameter,
    val fragment: EditFragment,
    val propVals: List<PointPropVal>
) : (Int) -> Unit {

    override fun invoke(amplifiedDelta: Int) {
        applyStep(amplifiedDelta)
    }

    fun applyStep(amplifiedDelta: Int) {
        // Lens from the scene element down to this parameter's 2D vector value
        val userParameters = PropertyAccessor2(SceneElement::class, VisualEffectParametersGetter.returnType, section.effectLens, VisualEffectParametersGetter)
        val pair = parameter.name to KeyableUserParameterValue(0.0f)
        val type = userParameters.type.arguments[0].type!!
        val parameterBinding = BoundPropertyBinding(SceneElement::class, type, userParameters, pair.first, pair.second)
        val vectorProperty: PropertyAccessor<SceneElement, Keyable<Vector2D>> = PropertyAccessor2(SceneElement::class, Vec2DValueGetter.returnType, parameterBinding, Vec2DValueGetter)
        // With no selected element the step is dropped after the lenses are built, and nothing is
        // shown or changed.
        val element = EditFragmentHelper.selectedElement(fragment) ?: return
        val value = vectorProperty.get(element).valueAtTime(element.fractionalTime(EditFragmentHelper.currentTime(fragment)))
        // single throws unless exactly one row view is activated.
        val activePropVal = propVals.single { it.view.isActivated }
        // The delta is scaled by the parameter's step. For example, a delta of 3 with a step of
        // 0.5 moves the active component by 1.5. The cast throws for any parameter that is not a
        // Point.
        val newPropVal = activePropVal.set(value, amplifiedDelta * (parameter as UserParameter.Point).step)
        for (propVal in propVals) {
            propVal.view.text = EditFragment.ParameterSection.ParameterRowBinder.formatStepValue(propVal.get(newPropVal), parameter)
        }
        // The views are updated before the change is applied, and the updater captures newPropVal,
        // not the value read above.
        EditFragmentHelper.applyChange(fragment, SceneElementValueUpdater(section, vectorProperty, fragment, newPropVal))
    }
}
