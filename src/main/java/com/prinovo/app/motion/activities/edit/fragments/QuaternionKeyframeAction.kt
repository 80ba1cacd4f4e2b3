/*
 * Acts as a no-argument callback that reads one orientation parameter of an effect from the
 * selected element and loads its current value into the adapter. It reaches the value through a
 * lens chain from the effect lens to the parameters map, then to the entry named by the parameter,
 * then to orientationValue. After that it redraws the row, stores the fragment's active animation
 * in the shared ref and sets isNotifyDisabled on the fragment.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import dialogs.ProgressDialogs.ActiveAnimation
import com.prinovo.app.motion.activities.edit.fragments.EffectsFragment.EffectSettingsAdapter
import com.prinovo.app.motion.activities.edit.fragments.EffectsFragment.EffectSettingsAdapter.EffectSettingViewHolder
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.Quaternion
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import kotlin.jvm.internal.Ref
import com.prinovo.app.motion.lens.MapEntryLens as DefaultedMapEntryLens
import com.prinovo.app.motion.lens.PropertyLens

class QuaternionKeyframeAction(
    private val editFragment: EffectsFragment,
    private val adapter: EffectSettingsAdapter,
    private val parameter: UserParameter,
    private val ref: Ref.ObjectRef<ActiveAnimation?>,
    private val errorView: TextView,
    private val view: View,
    private val holder: EffectSettingViewHolder,
    private val resName: String
) : () -> Unit {

    override fun invoke() {
        // With no selected element the method returns early, so the ref and the notify flag are
        // left untouched.
        val sel = EditFragmentHelper.findSelectedElement(editFragment) ?: return

        val parametersLens = PropertyLens(SceneElement::class, KeyableVisualEffectRef::parameters.returnType, adapter.effectLens, KeyableVisualEffectRef::parameters)
        // Missing parameter entries fall back to a zero value
        val paramLens = DefaultedMapEntryLens(SceneElement::class, parametersLens.type.arguments[0].type!!, parametersLens, parameter.name, KeyableUserParameterValue(0.0f))
        val int: Keyable<Quaternion> = PropertyLens(SceneElement::class, KeyableUserParameterValue::orientationValue.returnType, paramLens, KeyableUserParameterValue::orientationValue).get(sel) as Keyable<Quaternion>
        // The fragment's current time is first made relative to the element with fractionalTime,
        // and the keyframed quaternion is then sampled at that point.
        adapter.setOrientation(int.valueAtTime(sel.fractionalTime(EditFragmentHelper.currentTime(editFragment))))
        EffectSettingViewHolder.refreshRow(editFragment, parameter, adapter, errorView, view, holder, resName)
        // The ObjectRef is shared with whoever built this action, so that code sees the stored
        // animation.
        ref.element = EditFragmentHelper.activeAnimation(editFragment)
        // This action never clears the flag.
        editFragment.isNotifyDisabled = true


    }
}
