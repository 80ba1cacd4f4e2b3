/*
 * Turns a color picked in the picker widget into an edit of one effect parameter on the selected
 * scene element. Each change first repaints the row's color swatch, then rebuilds the scene
 * through EditFragmentHelper.updateScene. Inside that update, a chain of lenses runs from the
 * effect reference to its parameters map, then to the entry keyed by the parameter name, then to
 * that entry's colorValue.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.graphics.Color
import android.view.View
import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.app.motion.activities.edit.fragments.EffectsFragment.EffectSettingsAdapter
import com.prinovo.app.motion.activities.edit.widgets.ColorPickerWidget
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.lens.MapEntryLens
import com.prinovo.app.motion.lens.PropertyLens

class ColorPickedListener(
    private val view: View,
    private val fragment: EffectsFragment,
    private val adapter: EffectSettingsAdapter,
    private val parameter: UserParameter
) : ColorPickerWidget.ColorChangeCallback {

    override fun onColorChanged(color: Int) {
        (view as ColorView).color = color
        EditFragmentHelper.updateScene(fragment) { scene, el ->
            val locallyAppliedLens = PropertyLens(SceneElement::class, KeyableVisualEffectRef::locallyApplied.returnType, adapter.effectLens, KeyableVisualEffectRef::locallyApplied)
            val parametersLens = PropertyLens(SceneElement::class, KeyableVisualEffectRef::parameters.returnType, adapter.effectLens, KeyableVisualEffectRef::parameters)
            // Unlike the orientation path, this map entry lens has no default value.
            val paramLens = MapEntryLens(SceneElement::class, parametersLens.type.arguments[0].type!!, parametersLens, parameter.name)
            val lens = PropertyLens(SceneElement::class, KeyableUserParameterValue::colorValue.returnType, paramLens, KeyableUserParameterValue::colorValue)


            // Setting locallyApplied first and modifying the result puts both changes in the one
            // element the lambda returns.
            lens.modify(locallyAppliedLens.set(el, true)) {
                // Each channel is scaled from 0..255 to 0..1, so 0x80FF0000 gives red 1.0, green
                // 0, blue 0 and alpha about 0.502. The value is written at the fragment's current
                // fraction.
                it.copyWithValueForTime(scene, el, EditFragmentHelper.currentFraction(fragment), SolidColor(Color.red(color)/255f, Color.green(color)/255f, Color.blue(color)/255f, Color.alpha(color)/255f))
            }
        }
    }
}
