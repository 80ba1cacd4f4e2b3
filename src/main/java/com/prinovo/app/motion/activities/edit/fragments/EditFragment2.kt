/*
 * Builds a scrolling panel with one row per parameter of every effect on the layer that
 * EditFragmentHelper reports as the current edit target. Once its view exists, the fragment
 * subscribes to the scene holder and rebuilds every row on each scene change, except while
 * `tracking` is set during a drag. For each effect reference, ParamItemHolder builds a lens from a
 * SceneElement down to that effect instance's parameter map. ParamRowBinder.bind then creates a
 * row whose control depends on the parameter's kind. Controls write back through
 * updateSceneElements by narrowing that lens to one map entry and copying its keyable with the new
 * value at the keyframe time. A colour picked in the full-screen picker comes back through
 * onActivityResult and goes to the `colorTarget` that selectRow last set.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.graphics.Color
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.app.motion.lens.KeyablePathRoot
import com.prinovo.app.motion.lens.Lens
import com.prinovo.app.motion.scene.SceneHolderState
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.app.motion.scene.toInt
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.visualEffectsInOrder
import com.prinovo.app.motion.scene.userparam.defaultKeyableUserParameterValue
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import com.prinovo.app.motion.scene.visualeffect.VisualEffect
import com.prinovo.app.motion.scene.visualeffect.visualEffectById
import com.prinovo.widget.HueDiscView
import com.prinovo.widget.ValueSpinner
import com.prinovo.widget.YBiasView
import dialogs.ProgressDialogs
import kotlin.math.roundToInt
import kotlin.reflect.typeOf
import com.prinovo.motioz.R.id as ViewIds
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
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper.keyframeTime as currentTime
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper.startSession as startProgress
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper.updateSceneElement as updateSceneElements
import kotlin.jvm.internal.Ref
import kotlin.reflect.KProperty1
import com.prinovo.app.motion.lens.MapEntryLens
import com.prinovo.app.motion.lens.PropertyLens
import app.localization.localize

/**
 * The parameter panel of the selected layer: a row per parameter of each of its effects, each
 * writing its value at the playhead (a keyframe when the parameter is keyed).
 */
open class EditFragment2 : Fragment() {
    /** True while a control of the panel is dragged: scene changes then leave the rows as they are. */
    private var tracking = false
    /**
     * Read only through isSliderActive, and only by the seek-bar listener: while false, seek-bar
     * drags neither change the value text nor write to the scene.
     */
    private var paramEnabled = true
    /**
     * Only stored and handed back by the accessors below; no row code reads it.
     */
    private var gestureState: ProgressDialogs.ActiveAnimation = ProgressDialogs.IdleGestureState
    /**
     * Overwritten by every refresh with the helper's current edit target, so it reflects whatever
     * the last rebuild used.
     */
    private var editTarget: SceneElement? = null
    /**
     * The row currently shown as activated; selectRow deactivates it before activating another
     * one, and refresh clears it because its rows are discarded.
     */
    internal var selectedRow: View? = null
    /** Where a colour from the full-screen picker goes: the colour parameter of the selected row. */
    internal var colorTarget: ((Int) -> Unit)? = null
    /**
     * Kept in a field so the same function object goes to both subscribe and unsubscribe; a lambda
     * written at each call would be a different object.
     */
    private val sceneListener: (SceneHolderState) -> Unit = { if (!tracking) refresh() }

    fun getGestureState() = gestureState
    fun setGestureState(state: ProgressDialogs.ActiveAnimation) { gestureState = state }
    fun setParamEnabled(enabled: Boolean) { paramEnabled = enabled }
    /**
     * The rows come from refresh, which asks EditFragmentHelper for the target again rather than
     * using `element`, so the argument only matters for this field until that call replaces it.
     */
    fun setEditTarget(element: SceneElement?) {
        editTarget = element
        refresh()
    }

    /**
     * The ScrollView takes a single child, the vertical list, and refresh finds it by the
     * paramRows id; without that id refresh would return without building anything.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ScrollView(inflater.context).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
            addView(LinearLayout(inflater.context).apply { id = ViewIds.paramRows; orientation = LinearLayout.VERTICAL })
        }

    /**
     * Subscribes before the first build, so a scene change arriving right after the initial
     * refresh still triggers a rebuild.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        EditFragmentHelper.getSceneHolder(this)?.subscribe(sceneListener)
        setEditTarget(EditFragmentHelper.currentEditTarget(this))
    }

    /**
     * Pairs with the subscribe in onViewCreated; after this point `view` is null, and any late
     * refresh returns at its first line.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EditFragmentHelper.getSceneHolder(this)?.unsubscribe(sceneListener)
    }

    /** Rebuilds the rows for the selected layer: its effects in order, a row per parameter. */
    open fun refresh() {
        // Returns when no view exists yet or it has been destroyed, so calls from setEditTarget
        // before onCreateView build nothing.
        val list = view?.findViewById<LinearLayout>(ViewIds.paramRows) ?: return
        val el = EditFragmentHelper.currentEditTarget(this)
        editTarget = el
        // Every rebuild starts from an empty list, so earlier rows and their activation highlight
        // are gone; selectedRow is cleared so selectRow never deactivates a detached row.
        list.removeAllViews()
        selectedRow = null
        // A null element yields an empty sequence through orEmpty, leaving the panel blank.
        for (ref in el?.visualEffectsInOrder.orEmpty()) {
            // An effect id that visualEffectById cannot resolve is skipped, together with all of
            // its parameters.
            val effect = visualEffectById(ref.id) ?: continue
            // One holder per effect reference, shared by all of that effect's rows, so all of them
            // write through the same parameter-map lens.
            val holder = ParamItemHolder(this, ref, effect)
            for (parameter in effect.parameters) list.addView(ParamItemHolder.ParamRowBinder.bind(holder, parameter, list).itemView)
        }
    }

    /**
     * Handles only request code 100 with RESULT_OK, non-null data and a set colorTarget, reading
     * the "COLOR" int extra (0 when absent); every other result goes to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val target = colorTarget
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null && target != null) {
            target(data.getIntExtra("COLOR", 0))
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Gives the nested listener classes access to the fragment's private `paramEnabled` and
     * `tracking`; setSpinnerActive is the same operation as setTracking.
     */
    companion object {
        fun isSliderActive(fragment: EditFragment2) = fragment.paramEnabled
        fun setTracking(fragment: EditFragment2, tracking: Boolean) {
            fragment.tracking = tracking
        }
        fun setSpinnerActive(fragment: EditFragment2, active: Boolean) = setTracking(fragment, active)
    }

    /** The parameters of one effect of the selected layer. */
    class ParamItemHolder(val fragment: EditFragment2, val ref: KeyableVisualEffectRef, val effect: VisualEffect) {
        /**
         * Focuses, for any SceneElement, on the `parameters` map of the visual effect whose key in
         * `visualEffects` is this reference's instanceId. It is built once per holder, which means
         * once per refresh.
         */
        private val parametersLens: Lens<SceneElement, Map<String, KeyableUserParameterValue>> = PropertyLens(SceneElement::class,
            KeyableVisualEffectRef::parameters.returnType, MapEntryLens<SceneElement, Long, KeyableVisualEffectRef>(SceneElement::class,
                typeOf<KeyableVisualEffectRef>(), KeyablePathRoot(SceneElement::class, SceneElement::visualEffects.returnType, SceneElement::visualEffects),
                ref.instanceId), KeyableVisualEffectRef::parameters)

        /**
         * Both accessors return the same lens; the listeners below extend it to single entries.
         */
        fun propertyAccessor() = parametersLens
        fun accessor() = parametersLens
        /** The effect's values as the layer holds them now. */
        fun values(): Map<String, KeyableUserParameterValue> =
            EditFragmentHelper.selectedElement(fragment)?.let { parametersLens.getOrNull(it) } ?: ref.parameters
        fun keyableValues() = values()
        fun paramKey() = effect.id
        fun localizedStrings() = effect.localizedStrings

        /**
         * Extends the parameter-map lens to the entry named after the parameter, with
         * KeyableUserParameterValue.DEFAULT passed as that entry's fallback, and then to its
         * colour keyable.
         */
        fun colorLens(parameter: UserParameter) = PropertyLens(SceneElement::class, ParamRowBinder.ColorValueProperty.returnType,
            MapEntryLens(SceneElement::class, parametersLens.type.arguments[0].type!!, parametersLens, parameter.name, KeyableUserParameterValue.DEFAULT),
            ParamRowBinder.ColorValueProperty)

        /**
         * A RecyclerView holder used only as a wrapper around a row placed in a plain
         * LinearLayout; `row` and `holder` both return that row.
         */
        class ParamRowBinder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val row: View get() = itemView
            val holder: View get() = itemView

            // Turns an ARGB int into a SolidColor whose four channels are divided by 255 to lie in
            // 0..1, written at the keyframe time read when invoked. For example, alpha 255, red
            // 255, green 128, blue 0 becomes 1.0, 1.0, about 0.502, 0.0.
            class ColorKeyableCopier(
                private val scene: Scene,
                private val element: SceneElement,
                private val editFragment: EditFragment2,
                private val color: Int
            ) : ((Keyable<SolidColor>) -> Keyable<SolidColor>) {
                override fun invoke(i: Keyable<SolidColor>): Keyable<SolidColor> {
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

            // A named object delegating to the colorValue property, so it can act as the
            // KProperty1 of a PropertyLens and supply that lens's returnType.
            internal object ColorValueProperty : KProperty1<KeyableUserParameterValue, Keyable<SolidColor>> by
            KeyableUserParameterValue::colorValue

            // Attached to the label of parameter kinds that have no control of their own; a tap
            // only selects the row.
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
            // Behaves exactly like ParameterViewClickListener: a click selects the row.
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
            // Writes only when the chosen value differs from `value`. Adding the pair to the map
            // replaces any existing entry under the parameter's name with a value built from the
            // choice's int.
            class ChoiceItemClickListener(
                private val choice: ChoiceInfo,
                private val value: Int,
                private val editFragment: EditFragment2,
                private val holder: ParamItemHolder,
                private val param: UserParameter
            ) : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (choice.value != value) {
                        updateSceneElements(editFragment) { s: Scene, e: SceneElement ->
                           holder.propertyAccessor().update(e) { it +
                                    (param.name to KeyableUserParameterValue(choice.value)) }
                        }
                    }
                }
            }
            // The Selector cast holds because bind attaches this listener only to Selector rows.
            private class ChoiceDialogClickListener(
                private val param: UserParameter,
                private val holder: ParamItemHolder,
                private val row: ParamRowBinder,
                private val editFragment: EditFragment2
            ) : View.OnClickListener {
                override fun onClick(v: View) {
                    // Builds a popup with one item per choice, labelled through the effect's
                    // localized strings; picking an item writes that choice even when it equals
                    // the current one.
                    val popup = ActionPopup(v.context)
                    (param as UserParameter.Selector).choices.forEach { choice ->
                        popup.addItem(holder.localizedStrings().localize(row.itemView.context, choice.label)) {
                            updateSceneElements(editFragment) { s: Scene, e: SceneElement ->
                                holder.propertyAccessor().update(e) { it +
                                                (param.name to KeyableUserParameterValue(choice.value)) }
                            }
                        }
                    }
                    // Anchored at the row rather than the tapped value view.
                    popup.showAt(row.itemView)
                }
            }

            // Drives a slider row. `animation` is a Ref shared within the row, so the session
            // opened when a touch starts is the one stopped when it ends.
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
                    // Ignores progress set in code, such as the initial value in bind, so building
                    // a row never writes to the scene.
                    if (fromUser && isSliderActive(editFragment)) {
                        // The bar counts in thousandths, so progress 2500 becomes 2.5.
                        val value = progress /1000f
                        // The text is set directly because refresh is suppressed while tracking,
                        // so no rebuild would update it during the drag.
                        binder.itemView.findViewById<AppCompatTextView>(ViewIds.paramValue).text =
                            format((param as UserParameter.Slider).sliderType, value)
                        updateSceneElements(editFragment) { s: Scene, e: SceneElement ->
                            // Narrow the element's parameter map down to this parameter's float keyable
                            val paramLens = holder.propertyAccessor()
                            // The float 0 value is the fallback the entry lens uses when the map
                            // has no entry for this parameter yet.
                            val entry = param.name to KeyableUserParameterValue(0f)
                            val entryLens = MapEntryLens(
                                SceneElement::class,
                                paramLens.type.arguments[0].type!!,
                                paramLens,
                                entry.first,
                                entry.second
                            )
                            val floatProperty = KeyableUserParameterValue::floatValue
                            // Copies the float keyable with `value` at the current keyframe time,
                            // then the lenses rebuild the map and the effect reference around it
                            // inside the element.
                            PropertyLens(SceneElement::class, floatProperty.returnType, entryLens, floatProperty)
                                .update(e) { it.copyWithValueForTime(s, e, currentTime(editFragment), value) }

                        }
                    }
                }

                /**
                 * Selects the row, opens a progress session and then sets tracking, so the scene
                 * updates caused by the drag do not rebuild the rows and remove the bar under the
                 * finger.
                 */
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    showEditor(
                        editFragment,
                        param,
                        holder,
                        valueView,
                        anchor
                    )
                    animation.element =
                        startProgress(editFragment)
                    setTracking(editFragment, true)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // The safe call covers a stop with no recorded start. Clearing tracking does
                    // not rebuild the rows; that happens at the next scene change.
                    animation.element?.stop()
                    setTracking(editFragment, false)
                }
            }

           // Turns a spinner tick count into a parameter value and writes it. With min 0, max 2
           // and step 0.02, tick 50 gives 1.0, and tick 120 gives 2.4, which is clamped to 2.
           private class SliderValueApplier(
               private val stepSize: Float,
               private val param: UserParameter,
               private val editFragment: EditFragment2,
               private val binder: ParamRowBinder,
               private val valueView: TextView,
               private val holder: ParamItemHolder
           ) : (Int) -> Unit {
               /**
                * The Spinner cast holds because bind creates this applier only for Spinner rows.
                */
               private fun applySliderProgress(progress: Int) {
                   val value = (progress * stepSize).coerceIn(
                       (param as UserParameter.Spinner).minValue,
                       param.maxValue
                   )
                   // Shows the clamped value before writing it, so the text matches what is
                   // stored.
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
                       // As in the seek-bar listener, the float 0 value is the fallback when the
                       // parameter has no entry yet.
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

               override fun invoke(p1: Int) {
                   applySliderProgress(p1)
               }
           }

            companion object {
                /** The row of [parameter]: its label and the control of its kind, showing the value at the playhead. */
                fun bind(holder: ParamItemHolder, parameter: UserParameter, parent: ViewGroup): ParamRowBinder {
                    // The row's tag is the parameter name, and each control's id comes from
                    // ViewIds.
                    val fragment = holder.fragment
                    val context = parent.context
                    val row = LinearLayout(context).apply { tag = parameter.name; gravity = Gravity.CENTER_VERTICAL }
                    val binder = ParamRowBinder(row)
                    val label = TextView(context).apply {
                        id = ViewIds.paramRowLabel
                        text = holder.localizedStrings().localize(context, parameter.label)
                    }
                    row.addView(label)
                    // The shown value is the stored entry, else the parameter's own default, else
                    // KeyableUserParameterValue.DEFAULT, sampled at the current keyframe time.
                    val value = (holder.values()[parameter.name] ?: parameter.defaultKeyableUserParameterValue ?: KeyableUserParameterValue.DEFAULT)
                        .valueAtTime(currentTime(fragment))
                    // One holder per row, shared between the start and stop handlers of that row's
                    // control.
                    val animation = Ref.ObjectRef<dialogs.ProgressDialogs.ActiveAnimation?>()
                    when (parameter) {
                        is UserParameter.Slider -> {
                            val valueView = AppCompatTextView(context).apply { id = ViewIds.paramValue; text = format(parameter.sliderType, value.floatValue) }
                            // The bar counts in thousandths of the value.
                            row.addView(SeekBar(context).apply {
                                id = ViewIds.paramSeekBar
                                // With min 0, max 1 and value 0.25, the bar gets min 0, max 1000
                                // and progress 250.
                                min = (parameter.minValue * 1000).roundToInt()
                                max = (parameter.maxValue * 1000).roundToInt()
                                progress = (value.floatValue * 1000).roundToInt()
                                // The label is passed in as the value view and the row as the
                                // anchor, so a drag start activates the row.
                                setOnSeekBarChangeListener(ParameterSeekBarListener(fragment, binder, parameter, holder, animation, label, row))
                            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                            row.addView(valueView)
                        }
                        is UserParameter.Spinner -> {
                            val valueView = AppCompatTextView(context).apply { id = ViewIds.paramValue; text = format(parameter.sliderType, value.floatValue) }
                            // A hundred ticks span the range.
                            val step = (parameter.maxValue - parameter.minValue) / 100f
                            row.addView(ValueSpinner(context).apply {
                                id = ViewIds.valueSpinner
                                // The spinner counts ticks of `step`. For min -1 and max 1, step
                                // is 0.02, so the spinner spans -50..50 and a value of 0.3 starts
                                // at 15.
                                minValue = (parameter.minValue / step).roundToInt()
                                maxValue = (parameter.maxValue / step).roundToInt()
                                this.value = (value.floatValue / step).roundToInt()
                                onValueChanged = SliderValueApplier(step, parameter, fragment, binder, valueView, holder)
                                onTrackingTouchStarted = ShowSpinnerAction(animation, fragment, parameter, holder, label, row)
                                onTrackingTouchStopped = HideSpinnerAction(animation, fragment)
                            })
                            row.addView(valueView)
                        }
                        is UserParameter.Point -> {
                            // x starts activated, matching the spinner, which starts at the x
                            // component.
                            val x = TextView(context).apply { id = ViewIds.pointX; text = value.vec2DValue.x.roundToInt().toString(); isActivated = true }
                            val y = TextView(context).apply { id = ViewIds.pointY; text = value.vec2DValue.y.roundToInt().toString() }
                            val spinner = ValueSpinner(context).apply {
                                id = ViewIds.valueSpinner
                                // The spinner works in whole units over a fixed range of ±100000,
                                // and the x and y texts show rounded components.
                                minValue = -100_000
                                maxValue = 100_000
                                this.value = value.vec2DValue.x.roundToInt()
                                onValueChanged = PointSpinnerListener(holder, parameter, fragment, x, y)
                                // The label stands for the row: marking the row itself would activate both components.
                                onTrackingTouchStarted = ShowSpinnerAction(animation, fragment, parameter, holder, label, label)
                                onTrackingTouchStopped = HideSpinnerAction(animation, fragment)
                            }
                            x.setOnClickListener(PointParamClickListener(holder, parameter, fragment, x, y, spinner, Color.RED))
                            y.setOnClickListener(PointResetClickListener(holder, parameter, fragment, x, y, spinner))
                            label.setOnClickListener(RefreshClickListener(fragment, parameter, holder, label, row))
                            row.addView(x)
                            row.addView(y)
                            row.addView(spinner)
                        }
                        is UserParameter.Switch -> row.addView(Switch(context).apply {
                            id = ViewIds.paramSwitch
                            isChecked = value.boolValue
                            setOnClickListener(SwitchClickListener(fragment, holder, parameter, binder))
                        })
                        is UserParameter.Selector -> row.addView(TextView(context).apply {
                            id = ViewIds.choiceValue
                            // Shows the label of the choice whose value equals the stored int, or
                            // no text when none matches.
                            text = parameter.choices.firstOrNull { it.value == value.intValue }?.let { holder.localizedStrings().localize(context, it.label) }
                            setOnClickListener(ChoiceDialogClickListener(parameter, holder, binder, fragment))
                        })
                        is UserParameter.Color -> {
                            row.addView(ColorView(context, null).apply {
                                id = ViewIds.colorView
                                // The colour keyable's value at the playhead, packed into an int
                                // for the swatch.
                                color = value.colorValue.toInt()
                                setOnClickListener(ColorSwatchClickListener(holder, fragment, binder, parameter, label, row))
                            })
                            label.setOnClickListener(ColorParamClickListener(fragment, parameter, holder, label, row))
                        }
                        is UserParameter.HueDisc -> {
                            val valueView = TextView(context).apply { id = ViewIds.paramValue }
                            // The vector holds hue in x, strength in y and bias in z, split across
                            // the disc and the bias bar.
                            val yBias = YBiasView(context).apply { id = ViewIds.paramYBias; bias = value.vec3DValue.z }
                            val disc = HueDiscView(context).apply { id = ViewIds.paramHueDisc; hue = value.vec3DValue.x; strength = value.vec3DValue.y }
                            bindHueDisc(parameter, valueView, value.vec3DValue)
                            // yBias.bias is read each time the disc changes, inside the lambda, so
                            // a drag writes the bar's current bias.
                            disc.onChange = { updateSceneElements(fragment, HueDiscDragApplier(disc, yBias.bias, holder, parameter, fragment, valueView)) }
                            // A bias change writes the whole vector, combining the disc's current
                            // hue and strength with the new bias.
                            yBias.onChange = {
                                updateSceneElements(fragment, HueDiscKeyableApplier(holder, parameter, fragment, Vector3D(disc.hue, disc.strength, yBias.bias)))
                            }
                            label.setOnClickListener(HueDiscClickListener(fragment, parameter, holder, label, row, yBias, disc, valueView))
                            row.addView(disc)
                            row.addView(yBias)
                            row.addView(valueView)
                        }
                        else -> label.setOnClickListener(ParameterViewClickListener(fragment, parameter, holder, label, row))
                    }
                    // Only the binder's itemView is used by refresh; the binder itself is not
                    // kept.
                    return binder
                }

                /** Marks [row] as the row being edited; the full-screen colour picker's result goes to its parameter. */
                fun selectRow(fragment: EditFragment2, parameter: UserParameter, holder: ParamItemHolder, label: TextView, row: View) {
                    // Only one row is activated at a time: the previous one is cleared before the
                    // new one is set.
                    fragment.selectedRow?.isActivated = false
                    row.isActivated = true
                    fragment.selectedRow = row
                    // Only colour rows get a target; selecting any other row clears it, so a
                    // picker result then goes to the superclass. The keyframe time is read when
                    // the colour arrives, not when the row was selected.
                    fragment.colorTarget = if (parameter !is UserParameter.Color) null else { color ->
                        updateSceneElements(fragment) { s: Scene, e: SceneElement ->
                            holder.colorLens(parameter).update(e, ColorKeyableCopier(s, e, fragment, color))
                        }
                    }
                }

                /**
                 * Both showEditor and activateX only select the row.
                 */
                fun showEditor(fragment: EditFragment2, parameter: UserParameter, holder: ParamItemHolder, label: TextView, row: View) =
                    selectRow(fragment, parameter, holder, label, row)

                fun activateX(fragment: EditFragment2, parameter: UserParameter, holder: ParamItemHolder, label: TextView, row: View) =
                    selectRow(fragment, parameter, holder, label, row)

                /**
                 * Only formats and shows the value; the Spinner cast means it works only for
                 * Spinner parameters, the only rows that call it.
                 */
                fun applyFloatValue(fragment: EditFragment2, parameter: UserParameter, binder: ParamRowBinder, valueView: TextView, value: Float) {
                    valueView.text = format((parameter as UserParameter.Spinner).sliderType, value)
                }

                /**
                 * Label formatting for the hue disc comes from EditFragment's row binder, so both
                 * panels show the same text.
                 */
                fun bindHueDisc(disc: UserParameter.HueDisc, label: TextView, value: Vector3D) =
                    EditFragment.ParameterSection.ParameterRowBinder.updateHueDiscLabel(disc, label, value)

                /** Selects a hue-disc row: the disc and the bias bar show the value at the playhead. */
                fun selectHueDisc(fragment: EditFragment2, disc: UserParameter.HueDisc, holder: ParamItemHolder, label: TextView, row: View,
                                  yBias: YBiasView, hueDisc: HueDiscView, valueLabel: TextView) {
                    selectRow(fragment, disc, holder, label, row)
                    // The fallback here is the disc's own defaultValue, not the default chain bind
                    // uses.
                    val value = holder.values()[disc.name]?.vec3DValue?.valueAtTime(currentTime(fragment)) ?: disc.defaultValue
                    hueDisc.hue = value.x
                    hueDisc.strength = value.y
                    yBias.bias = value.z
                    // Updates the label last, from the same sampled vector the controls now show.
                    bindHueDisc(disc, valueLabel, value)
                }
            }
        }
    }
}
