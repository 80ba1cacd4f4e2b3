/*
 * Builds the listeners and scene-edit lambdas behind the edit fragment's parameter rows. Click
 * listeners always select the row's parameter through ParameterRowBinder.selectParameter first;
 * the color variant then opens a ColorPickerDialog whose listeners carry the same fragment,
 * section and parameter. Each update lambda takes a Scene and a SceneElement and returns a new
 * element: it sets the effect's locallyApplied flag through section.effectLens, then uses a lens
 * chain to rewrite one keyable value at fragment.currentTime. The hue disc lambdas reach the value
 * through the parameters map entry named after the parameter, with a zero
 * KeyableUserParameterValue as the entry's default. endTransactionAction finishes the pending
 * animation, if any, and then turns notifications back on.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.Quaternion
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import com.prinovo.widget.HueDiscView
import app.frames.ColorPickerDialog
import kotlin.jvm.internal.Ref
import com.prinovo.app.motion.lens.Lens
import com.prinovo.app.motion.lens.MapEntryLens
import com.prinovo.app.motion.lens.PropertyLens
import com.prinovo.motioz.R.id as ViewIds
import dialogs.ProgressDialogs

// Selects the color parameter, then opens a color picker anchored to the clicked swatch.
internal fun colorParameterClickListener(
    fragment: EditFragment,
    section: EditFragment.ParameterSection,
    row: EditFragment.ParameterSection.ParameterRowBinder,
    parameter: UserParameter,
    label: TextView,
    container: View,
    key: String
) = View.OnClickListener { view ->
    EditFragment.ParameterSection.ParameterRowBinder.selectParameter(fragment, parameter, section, label, container, row, key)
    // Selection has already run at this point, so a click on a detached fragment still selects the
    // row but opens no dialog.
    val activity = fragment.activity ?: return@OnClickListener
    // The cast requires the clicked view to be a ColorView, and a view of any other type throws
    // here. Its current color becomes the picker's starting value.
    val color = (view as ColorView).color
    val dialog = ColorPickerDialog(activity, color)
    // Chroma key colors are always opaque
    if (section.effect.id.endsWith("chromakey")) {
        // The check compares only the end of the effect id, so any effect id that ends in
        // "chromakey" gets an alpha-free picker.
        dialog.colorPicker.setAllowAlpha(false)
    }
    // Every color change from the picker goes to this listener along with the clicked swatch, so
    // the swatch and the parameter stay tied to the picker's value.
    dialog.colorPicker.setOnColorChangeListener(ParameterColorChangeListener(view, fragment, section, parameter))
    // The palette listener also receives the dialog itself, along with the fragment, section and
    // parameter.
    dialog.colorPicker.setPalletteClickListener(ParameterPaletteClickListener(fragment, dialog, section, parameter))
    // Spoid events are handled against the fragment alone, with no section or parameter passed in.
    dialog.colorPicker.setSpoidEventListener(SpoidEventListener(fragment))
    // The dismiss listener is given the row binder, so dismissal can act on the row that opened
    // the picker.
    dialog.setOnDismissListener(ColorPickerDismissListener(row))
    // The picker gets the fragment's scene holder, which it can use to reach the scene being
    // edited.
    dialog.colorPicker.setSceneHolder(fragment.sceneHolder)
    (row.rowView.findViewById<View>(ViewIds.colorView) as ColorView).colorWidget = dialog.colorPicker
    // The dialog is shown only after all listeners and the scene holder are set, so no picker
    // event can arrive before they are in place. The dialog is anchored to the clicked swatch.
    dialog.show(view)
}

// Selects the parameter of the clicked row.
internal fun parameterClickListener(
    fragment: EditFragment,
    parameter: UserParameter,
    section: EditFragment.ParameterSection,
    label: TextView,
    container: View,
    row: EditFragment.ParameterSection.ParameterRowBinder,
    key: String
) = View.OnClickListener {
    // This is the same selection the color listener makes, but no dialog follows, so this listener
    // suits rows that are edited in place.
    EditFragment.ParameterSection.ParameterRowBinder.selectParameter(fragment, parameter, section, label, container, row, key)
}

// Ends the pending transaction, if any, and re-enables notifications.
internal fun endTransactionAction(
    handle: Ref.ObjectRef<ProgressDialogs.ActiveAnimation>,
    fragment: EditFragment
): () -> Unit = {
    handle.element?.finish()
    EditFragment.setNotifyDisabled(fragment, false)
}

// Marks the effect as locally applied and writes the given hue disc value at the current time.
internal fun hueDiscValueUpdate(
    section: EditFragment.ParameterSection,
    parameter: UserParameter.HueDisc,
    fragment: EditFragment,
    value: Vector3D
): (Scene, SceneElement) -> SceneElement = { scene, el ->
    val effectLens = section.effectLens
    val locallyApplied = KeyableVisualEffectRef::locallyApplied
    val locallyAppliedLens = PropertyLens(SceneElement::class, locallyApplied.returnType, effectLens, locallyApplied)
    val parametersEffectLens = section.effectLens
    val parameters = KeyableVisualEffectRef::parameters
    val parametersLens = PropertyLens(SceneElement::class, parameters.returnType, parametersEffectLens, parameters)
    val pair = parameter.name to KeyableUserParameterValue(0.0f)
    val entryLens = MapEntryLens(SceneElement::class, parametersLens.type.arguments[0].type!!, parametersLens, pair.first, pair.second)
    val vec3DValue = KeyableUserParameterValue::vec3DValue
    val valueLens = PropertyLens(SceneElement::class, vec3DValue.returnType, entryLens, vec3DValue)
    val element = locallyAppliedLens.set(el, true)
    valueLens.modify(element) { it: Keyable<Vector3D> ->
        it.copyWithValueForTime(scene, el, fragment.currentTime, value)
    }
}

// Reads the hue disc, updates its label and writes the value at the current time.
internal fun hueDiscViewUpdate(
    hueDisc: HueDiscView,
    z: Float,
    section: EditFragment.ParameterSection,
    parameter: UserParameter.HueDisc,
    fragment: EditFragment,
    label: TextView
): (Scene, SceneElement) -> SceneElement = { scene, el ->
    val value = Vector3D(hueDisc.hue, hueDisc.strength, z)
    EditFragment.ParameterSection.ParameterRowBinder.updateHueDiscLabel(parameter, label, value)
    val effectLens = section.effectLens
    val locallyApplied = KeyableVisualEffectRef::locallyApplied
    val locallyAppliedLens = PropertyLens(SceneElement::class, locallyApplied.returnType, effectLens, locallyApplied)
    val parametersEffectLens = section.effectLens
    val parameters = KeyableVisualEffectRef::parameters
    val parametersLens = PropertyLens(SceneElement::class, parameters.returnType, parametersEffectLens, parameters)
    val name = parameter.name
    val pair = name to KeyableUserParameterValue(0.0f)
    val entryLens = MapEntryLens(SceneElement::class, parametersLens.type.arguments[0].type!!, parametersLens, pair.first, pair.second)
    val vec3DValue = KeyableUserParameterValue::vec3DValue
    val valueLens = PropertyLens(SceneElement::class, vec3DValue.returnType, entryLens, vec3DValue)
    val element = locallyAppliedLens.set(el, true)
    valueLens.modify(element) { it: Keyable<Vector3D> ->
        it.copyWithValueForTime(scene, el, fragment.currentTime, value)
    }
}

// Marks the effect as locally applied and writes the given rotation at the current time.
internal fun quaternionValueUpdate(
    section: EditFragment.ParameterSection,
    lens: Lens<SceneElement, Keyable<Quaternion>>,
    fragment: EditFragment,
    quaternion: Quaternion
): (Scene, SceneElement) -> SceneElement = { scene, el ->
    val effectLens = section.effectLens
    val locallyApplied = KeyableVisualEffectRef::locallyApplied
    val element = PropertyLens(SceneElement::class, locallyApplied.returnType, effectLens, locallyApplied).set(el, true)
    lens.modify(element) { it.copyWithValueForTime(scene, el, fragment.currentTime, quaternion) }
}
