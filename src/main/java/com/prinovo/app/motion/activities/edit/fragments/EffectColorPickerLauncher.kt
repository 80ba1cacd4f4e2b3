/*
 * When the colour picker dialog's palette is clicked, this opens the full-screen colour picker
 * activity for one effect parameter. It builds a lens path from the scene element, through the
 * effect that the adapter selects and that effect's parameters map, to the parameter's colorValue.
 * Then it packs the current colour, the dialog's alpha setting and the lens's string form into
 * intent extras. The activity is started from the fragment, so its result reaches
 * EffectsFragment.onActivityResult.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.content.Intent
import com.prinovo.app.motion.activities.ColorPickerActivity
import com.prinovo.app.motion.activities.edit.fragments.EffectsFragment.EffectSettingsAdapter
import com.prinovo.app.motion.activities.edit.widgets.ColorPickerWidget
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import app.frames.ColorPickerDialog
import java.io.Serializable
import com.prinovo.app.motion.lens.MapEntryLens
import com.prinovo.app.motion.lens.PropertyLens

/**
 * The fragment, adapter and parameter locate the value being picked. The dialog is only read for
 * its alpha setting.
 */
class EffectColorPickerLauncher(
    private val fragment: EffectsFragment,
    private val dialog: ColorPickerDialog,
    private val adapter: EffectSettingsAdapter,
    private val parameter: UserParameter
) : ColorPickerWidget.ColorPickRequestListener {

    /**
     * currentColor goes into the CURRENT_COLOR extra unchanged.
     */
    override fun onColorPickRequested(currentColor: Int) {
        // Lens from the element to the parameters map of the effect that adapter.effectLens
        // selects. Its type is the return type of KeyableVisualEffectRef::parameters.
        val parametersLens = PropertyLens(SceneElement::class, KeyableVisualEffectRef::parameters.returnType, adapter.effectLens, KeyableVisualEffectRef::parameters)
        // Narrows the lens to the map entry keyed by parameter.name. `!!` throws if the map type's
        // first type argument is a star projection.
        val paramLens = MapEntryLens(SceneElement::class, parametersLens.type.arguments[0].type!!, parametersLens, parameter.name)
        // Only the lens's toString form travels in the intent, so the receiving activity gets a
        // string rather than the lens object.
        val extras = arrayOf<Pair<String, Any>>(
            "CURRENT_COLOR" to currentColor,
            "ALLOW_ALPHA" to dialog.colorPicker.getAllowAlpha(),
            "COLOR_LENS" to PropertyLens(SceneElement::class, KeyableUserParameterValue::colorValue.returnType, paramLens, KeyableUserParameterValue::colorValue).toString()
        )

        // This is an explicit intent for ColorPickerActivity, built from the fragment's host
        // activity.
        val intent = Intent(fragment.activity, ColorPickerActivity::class.java)
        // Each value is matched to the putExtra overload for its runtime type. String comes before
        // CharSequence, and primitives and arrays come before Serializable. This order matters
        // because those types are also CharSequence or Serializable. Any other type throws
        // UnsupportedOperationException.
        for ((key, value) in extras) {
            when (value) {
                is String -> intent.putExtra(key, value)
                is CharSequence -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Float -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is Short -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Byte -> intent.putExtra(key, value)
                is Char -> intent.putExtra(key, value)
                is IntArray -> intent.putExtra(key, value)
                is LongArray -> intent.putExtra(key, value)
                is FloatArray -> intent.putExtra(key, value)
                is DoubleArray -> intent.putExtra(key, value)
                is ShortArray -> intent.putExtra(key, value)
                is BooleanArray -> intent.putExtra(key, value)
                is ByteArray -> intent.putExtra(key, value)
                is CharArray -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
                else -> throw UnsupportedOperationException()
            }
        }
        // The picked color comes back in the fragment's activity result under request code 100.
        fragment.startActivityForResult(intent, 100)
    }
}
