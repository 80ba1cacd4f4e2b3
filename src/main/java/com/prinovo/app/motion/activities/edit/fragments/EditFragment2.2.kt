package com.prinovo.app.motion.activities.edit.fragments

import android.graphics.Color
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.userparam.ChoiceInfo
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.userparam.format
import com.prinovo.widget.ActionPopup
import editor.currentTime
import editor.startProgress
import editor.updateSceneElements
import kotlin.jvm.internal.Ref
import kotlin.reflect.KProperty1
import com.prinovo.app.motion.lens.MapEntryLens
import com.prinovo.app.motion.lens.PropertyLens
import localization.localize

internal class EditFragment2 {

    internal class ParamItemHolder {

        class ParamRowBinder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            class ColorKeyableCopier(
                private val scene: Scene,
                private val element: SceneElement,
                private val editFragment: EditFragment2,
                private val color: Int
            ) : ((Keyable<SolidColor>) -> Keyable<SolidColor>) {
                override fun invoke(i: Keyable<SolidColor>): Keyable<SolidColor> {
                    // The keyable is rewritten at the editor's current time. Color channels go
                    // from 0..255 to 0..1 floats, so 0xFF8040 gives red 1.0, green about 0.502 and
                    // blue about 0.251.
                    return i.copyWithValueForTime(
                        scene,
                        element,
                        currentTime(editFragment),
                        SolidColor(
                            Color.red(color)/255f,
                            Color.green(color)/255f,
                            Color.blue(color)/255f,
                            Color.alpha(color)/255f,
                            )
                    )
                }
            }

            /**
             * Delegates every KProperty1 member to KeyableUserParameterValue::colorValue, so this
             * object reads and reports as that property.
             */
            private object ColorValueProperty : KProperty1<KeyableUserParameterValue, Keyable<SolidColor>> by
            KeyableUserParameterValue::colorValue

            class ParameterViewClickListener(
                private val editFragment: EditFragment2,
                private val param: UserParameter,
                private val holder: ParamItemHolder,
                private val valueView: TextView,
                private val anchor: View,
            ) : View.OnClickListener {
                override fun onClick(v: View?) {
                    showEditor(
                        editFragment,
                        param,
                        holder,
                        valueView,
                        anchor
                    )
                }
            }
            /**
             * Same action as ParameterViewClickListener, kept as a separate private class.
             */
            private class ParameterButtonClickListener(
                private val editFragment: EditFragment2,
                private val param: UserParameter,
                private val holder: ParamItemHolder,
                private val valueView: TextView,
                private val anchor: View,
            ) : View.OnClickListener {
                override fun onClick(v: View?) {
                    showEditor(
                        editFragment,
                        param,
                        holder,
                        valueView,
                        anchor
                    )
                }
            }
            class ChoiceItemClickListener(
                private val choice: ChoiceInfo,
                private val value: Int,
                private val editFragment: EditFragment2,
                private val holder: ParamItemHolder,
                private val param: UserParameter
            ) : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Tapping the choice that is already set never touches the scene.
                    if (choice.value != value) {
                        updateSceneElements(editFragment) { s: Scene, e: SceneElement ->
                           holder.propertyAccessor().update(e) { it +
                                    (param.name to KeyableUserParameterValue(choice.value)) }
                        }
                    }
                }
            }
            private class ChoiceDialogClickListener(
                private val param: UserParameter,
                private val holder: ParamItemHolder,
                private val row: ParamRowBinder,
                private val editFragment: EditFragment2
            ) : View.OnClickListener {
                override fun onClick(v: View) {
                    val popup = ActionPopup(v.context)
                    (param as UserParameter.Selector).choices.forEach { choice ->
                        popup.addItem(holder.localizedStrings().localize(row.itemView.context, choice.label)) {
                            updateSceneElements(editFragment) { s: Scene, e: SceneElement ->
                                holder.propertyAccessor().update(e) { it +
                                                (param.name to KeyableUserParameterValue(choice.value)) }
                            }
                        }
                    }
                    // The popup is anchored to the whole row rather than the clicked view.
                    popup.showAt(row.itemView)
                }
            }

            class ParameterSeekBarListener(
                private val editFragment: EditFragment2,
                private val binder: ParamRowBinder,
                private val param: UserParameter,
                private val holder: ParamItemHolder,
                private val animation: Ref.ObjectRef<dialogs.ProgressDialogs.ActiveAnimation?>,
                private val valueView: TextView,
                private val anchor: View,
            ) : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // fromUser skips progress changes set from code, so refreshing the bar never
                    // writes back into the scene.
                    if (fromUser && isSliderActive(editFragment)) {
                        // The bar counts in thousandths: progress 2500 gives 2.5.
                        val value = progress /1000f
                        binder.itemView.findViewById<AppCompatTextView>(app.ads.ViewIds.paramValue).text =
                            format((param as UserParameter.Slider).sliderType, value)
                        updateSceneElements(editFragment) { s: Scene, e: SceneElement ->
                            // Narrow the element's parameter map down to this parameter's float keyable
                            val paramLens = holder.propertyAccessor()
                            // Only the 0f value is handed to MapEntryLens together with the key.
                            // The parameter's stored value comes from the element.
                            val entry = param.name to KeyableUserParameterValue(0f)
                            val entryLens = MapEntryLens(
                                SceneElement::class,
                                paramLens.type.arguments[0].type!!,
                                paramLens,
                                entry.first,
                                entry.second
                            )
                            val floatProperty = KeyableUserParameterValue::floatValue
                            PropertyLens(SceneElement::class, floatProperty.returnType, entryLens, floatProperty)
                                .update(e) { it.copyWithValueForTime(s, e, currentTime(editFragment), value) }

                        }
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    showEditor(
                        editFragment,
                        param,
                        holder,
                        valueView,
                        anchor
                    )
                    // The handle is kept in the shared ref so onStopTrackingTouch can stop the
                    // same animation.
                    animation.element =
                        startProgress(editFragment)
                    setTracking(editFragment, true)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // The safe call covers a stop that arrives with no animation stored.
                    animation.element?.stop()
                    setTracking(editFragment, false)
                }
            }

           private class SliderValueApplier(
               private val stepSize: Float,
               private val param: UserParameter,
               private val editFragment: EditFragment2,
               private val binder: ParamRowBinder,
               private val valueView: TextView,
               private val holder: ParamItemHolder
           ) : (Int) -> Unit {
               private fun applySliderProgress(progress: Int) {
                   // Progress times the step, clamped to the spinner's range. With step 0.5,
                   // progress 30 gives 15, which becomes 10 for a range of 0..10. coerceIn throws
                   // if minValue exceeds maxValue.
                   val value = (progress * stepSize).coerceIn(
                       (param as UserParameter.Spinner).minValue,
                       param.maxValue
                   )
                   // The clamped value is shown before it is written, so the label and the stored
                   // keyable match.
                   applyFloatValue(
                       editFragment,
                       param,
                       binder,
                       valueView,
                       value
                   )
                   updateSceneElements(editFragment) { s: Scene, e: SceneElement ->
                       // Narrow the element's parameter map down to this parameter's float keyable
                       val paramLens = holder.propertyAccessor()
                       val entry = param.name to KeyableUserParameterValue(0f)
                       val entryLens = MapEntryLens(
                           SceneElement::class,
                           paramLens.type.arguments[0].type!!,
                           paramLens,
                           entry.first,
                           entry.second
                       )
                       val floatProperty = KeyableUserParameterValue::floatValue
                       PropertyLens(SceneElement::class, floatProperty.returnType, entryLens, floatProperty)
                           .update(e) { it.copyWithValueForTime(s, e, currentTime(editFragment), value) }
                   }
               }

               /**
                * Only forwards the progress, so the whole conversion lives in applySliderProgress.
                */
               override fun invoke(p1: Int) {
                   applySliderProgress(p1)
               }
           }
        }
    }


}
