/*
 * Small callable classes connect parameter-row widgets in the edit fragment (spinner, slider, hue
 * disc, visibility toggle) to static handlers on ParameterRowBinder and to scene edits. Spinner
 * and slider changes turn a widget position into a float and pass fragment.applyChange a function
 * of (Scene, SceneElement). That function uses lenses to set the effect's locallyApplied flag and
 * rewrite the named parameter's float keyable at fragment.currentTime. The slider listener shares
 * fragment.notifyDisabled and a session reference between its touch callbacks, so edits apply only
 * between start and stop of a drag.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.userparam.format
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import com.prinovo.widget.HueDiscView
import com.prinovo.widget.YBiasView
import com.prinovo.app.motion.activities.edit.fragments.EditFragment.ParameterSection
import com.prinovo.app.motion.activities.edit.fragments.EditFragment.ParameterSection.ParameterRowBinder
import com.prinovo.app.motion.activities.edit.fragments.EditFragment.ParameterSection.ParameterRowBinder.Companion.beginParameterEdit
import com.prinovo.app.motion.activities.edit.fragments.EditFragment.ParameterSection.ParameterRowBinder.Companion.onHueDiscClickStatic
import com.prinovo.app.motion.activities.edit.fragments.EditFragment.ParameterSection.ParameterRowBinder.Companion.onSpinnerChangedStatic
import kotlin.jvm.internal.Ref
import com.prinovo.app.motion.lens.MapEntryLens
import com.prinovo.app.motion.lens.PropertyLens
import dialogs.ProgressDialogs
import com.prinovo.motioz.R

    /**
     * Forwards a row position to the fragment's visibility toggle unchanged.
     */
    private class ToggleVisibilityFunction(private val receiver: EditFragment) : Function1<Int, Unit> {
        override fun invoke(position: Int) {
            receiver.onToggleVisibility(position)
        }
    }


            // Marks the effect as locally applied, then writes the value at the current time into the parameter's float keyable.
            class ApplyParameterLambda(
                private val section: ParameterSection,
                private val parameter: UserParameter,
                private val fragment: EditFragment,
                private val value: Float
            ) : Function2<Scene, SceneElement, SceneElement> {
                /**
                 * Builds a lens chain from the element to the effect ref, then to its parameters
                 * map, to the entry keyed by parameter.name, and on to that entry's floatValue
                 * keyable.
                 */
                override fun invoke(scene: Scene, el: SceneElement): SceneElement {
                    val locallyApplied = KeyableVisualEffectRef::locallyApplied
                    val locallyAppliedLens = PropertyLens(SceneElement::class, locallyApplied.returnType, section.effectLens(), locallyApplied)
                    val parameters = KeyableVisualEffectRef::parameters
                    val parametersLens = PropertyLens(SceneElement::class, parameters.returnType, section.effectLens(), parameters)
                    // The parameter name is the map key, and the zero-valued
                    // KeyableUserParameterValue is passed with it to MapEntryLens.
                    val entry = parameter.name to KeyableUserParameterValue(0.0f)
                    // The first type argument of the parameters property's return type is used; !!
                    // throws if that argument is a star projection.
                    val parameterLens = MapEntryLens(SceneElement::class, parametersLens.type.arguments[0].type!!, parametersLens, entry.first, entry.second)
                    val floatValue = KeyableUserParameterValue::floatValue
                    val floatValueLens = PropertyLens(SceneElement::class, floatValue.returnType, parameterLens, floatValue)
                    // The flag is set first, and the keyable edit is applied to that result, so
                    // the returned element carries both changes.
                    val element = locallyAppliedLens.set(el, true)
                    return floatValueLens.modify(element, CopyKeyableWithValueLambda(scene, el, fragment, value))
                }
            }
            class SpinnerValueLambda(private val step: Float, private val parameter: UserParameter, private val fragment: EditFragment, private val binder: ParameterRowBinder, private val valueLabel: TextView, private val section: ParameterSection) : Function1<Int, Unit> {
            
                override fun invoke(position: Int) {
                    // The cast throws ClassCastException for non-spinner parameters. For example,
                    // position 7 with step 0.5 gives 3.5, which becomes 3.0 if maxValue is 3.
                    val newValue = (position * step).coerceIn((parameter as UserParameter.Spinner).minValue, parameter.maxValue)
                    // The label and binder are updated before the scene change is queued.
                    onSpinnerChangedStatic(fragment, parameter, binder, valueLabel, newValue)
                    fragment.applyChange(ApplyParameterLambda(section, parameter, fragment, newValue))
                }
            
            }
        /**
         * Reads fragment.currentTime when invoked, not when constructed, so the value is keyed at
         * the time current during the edit.
         */
        private class CopyKeyableWithValueLambda(private val scene: Scene, private val element: SceneElement, private val fragment: EditFragment, private val value: Float) : Function1<Keyable<Float>, Keyable<Float>> {
            override fun invoke(existingKeyable: Keyable<Float>): Keyable<Float> {
                return existingKeyable.copyWithValueForTime(scene, element, fragment.currentTime, value)
            }
        }
        // Marks the effect as locally applied, then writes the value at the current time into the parameter's float keyable.
        private class SliderParameterLambda(
            private val section: ParameterSection,
            private val parameter: UserParameter,
            private val fragment: EditFragment,
            private val value: Float
        ) : Function2<Scene, SceneElement, SceneElement> {
            /**
             * Same lens chain as the spinner path, fed by slider progress instead of a stepped
             * position.
             */
            override fun invoke(scene: Scene, el: SceneElement): SceneElement {
                val locallyApplied = KeyableVisualEffectRef::locallyApplied
                val locallyAppliedLens = PropertyLens(SceneElement::class, locallyApplied.returnType, section.effectLens(), locallyApplied)
                val parameters = KeyableVisualEffectRef::parameters
                val parametersLens = PropertyLens(SceneElement::class, parameters.returnType, section.effectLens(), parameters)
                val entry = parameter.name to KeyableUserParameterValue(0.0f)
                val parameterLens = MapEntryLens(SceneElement::class, parametersLens.type.arguments[0].type!!, parametersLens, entry.first, entry.second)
                val floatValue = KeyableUserParameterValue::floatValue
                val floatValueLens = PropertyLens(SceneElement::class, floatValue.returnType, parameterLens, floatValue)
                val element = locallyAppliedLens.set(el, true)
                return floatValueLens.modify(element, CopyKeyableWithValueLambda(scene, el, fragment, value))
            }
        }
            /**
             * Starts the same parameter edit that a slider drag begins, but on a tap.
             */
            class ParameterEditClickListener(private val fragment: EditFragment, private val parameter: UserParameter, private val section: ParameterSection, private val label: TextView, private val view: View, private val binder: ParameterRowBinder, private val paramName: String) : View.OnClickListener {
                override fun onClick(v: View) {
                    beginParameterEdit(fragment, parameter, section, label, view, binder, paramName)
                }
            }
            /**
             * dialogRef is a shared mutable holder, so the session started on touch-down is the
             * one stopped on touch-up.
             */
            class SliderSeekBarListener(private val fragment: EditFragment, private val binder: ParameterRowBinder, private val parameter: UserParameter, private val section: ParameterSection, private val dialogRef: Ref.ObjectRef<ProgressDialogs.ActiveAnimation?>, private val label: TextView, private val view: View, private val paramName: String) : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // notifyDisabled is true only between onStartTrackingTouch and
                    // onStopTrackingTouch, so user changes outside a drag are not applied.
                    if (fromUser && fragment.notifyDisabled) {
                        // Progress is read in thousandths: 2500 becomes 2.5.
                        val progressValue = progress / 1000f
                        (parameter as UserParameter.Slider).let { slider ->
                            binder.rowView.findViewById<AppCompatTextView>(R.id.tv_foreground).text = format(slider.sliderType, progressValue)
                        }
                        // Each progress step during a drag queues its own scene change.
                        fragment.applyChange(SliderParameterLambda(section, parameter, fragment, progressValue))
                    }
                }
                /**
                 * The edit begins before the session starts, and the flag is raised last, so
                 * progress events act only once both are in place.
                 */
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    beginParameterEdit(fragment, parameter, section, label, view, binder, paramName)
                    // The returned animation is kept so onStopTrackingTouch can stop it.
                    dialogRef.element = EditFragmentHelper.startSession(fragment)
                    fragment.notifyDisabled = true
                }
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // The safe call does nothing if no session was stored. Clearing the flag stops
                    // any further progress events from editing the scene.
                    dialogRef.element?.stop(); fragment.notifyDisabled = false
                }
            }
        /**
         * Replaces only x and keeps y: (1, 2) with 5 gives (5, 2).
         */
        private object SetVector2DXLambda : Function2<Vector2D, Float, Vector2D> {
            override fun invoke(v: Vector2D, x: Float): Vector2D {
                return v.copy(x = x)
            }
        }

            /**
             * Reads the y component of a vector.
             */
            private object Vector2DYGetterLambda : Function1<Vector2D, Float> { override fun invoke(vector: Vector2D): Float { return vector.y } }

            class HueDiscClickListener(private val fragment: EditFragment, private val disc: UserParameter.HueDisc, private val section: ParameterSection, private val label: TextView, private val view: View, private val binder: ParameterRowBinder, private val yBias: YBiasView, private val hueDisc: HueDiscView, private val valueLabel: TextView) : View.OnClickListener {
                /**
                 * Forwards all widgets of the hue-disc row to the static handler, which is given
                 * both the YBiasView and the HueDiscView along with the value label.
                 */
                override fun onClick(v: View) {
                    onHueDiscClickStatic(fragment, disc, section, label, view, binder, yBias, hueDisc, valueLabel)
                }
            }
