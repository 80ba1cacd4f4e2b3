/*
 * Adds the selected layer's live-shape parameters to the rows that EditFragment2 already shows.
 * Each refresh lets the parent bind its rows, then builds one ParamEditor for the layer's live
 * shape and asks ParamPanel.bind for a row per shape parameter. A ParamEditor makes lenses that go
 * from a SceneElement through its liveShape and the shape's paramValues map to one parameter's
 * entry, then to its typed keyable value. Row widgets write through those lenses with setValue,
 * always at EditFragmentHelper.keyframeTime, so every edit lands at the playhead. bindParam keeps
 * the fragment's selectedRow and colorTarget in step with the row being edited.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import app.localization.localize
import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.app.motion.lens.KeyablePathRoot
import com.prinovo.app.motion.lens.Lens
import com.prinovo.app.motion.lens.MapEntryLens
import com.prinovo.app.motion.lens.PropertyLens
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.liveshape.LiveShape
import com.prinovo.app.motion.scene.liveshape.LiveShapeRef
import com.prinovo.app.motion.scene.liveshape.getShape
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.toInt
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.userparam.defaultKeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.format
import com.prinovo.widget.ValueSpinner
import dialogs.ProgressDialogs
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.reflect.typeOf
import com.prinovo.motioz.R.id as ViewIds

/**
 * The editor's parameter panel: the effect parameters of the selected layer (as EditFragment2
 * shows them), then the parameters of its live shape, each written at the playhead.
 */
class ParamEditFragment : EditFragment2() {

    override fun refresh() {
        // The parent's rows are bound first, so the live-shape rows are added after them.
        super.refresh()
        // A missing view, row container, edit target or live shape ends the refresh after the
        // parent's rows, with no shape rows added.
        val list = view?.findViewById<LinearLayout>(ViewIds.paramRows) ?: return
        val el = EditFragmentHelper.currentEditTarget(this) ?: return
        val shape = el.liveShape.getShape() ?: return
        // One editor is shared by every row built in this pass.
        val editor = ParamEditor(shape)
        for (parameter in shape.parameters) list.addView(ParamEditor.ParamPanel.bind(this, editor, parameter, list).view)
    }

    companion object {
        fun setBusy(fragment: ParamEditFragment, busy: Boolean) = setTracking(fragment, busy)

        /** The value of [parameter] on the selected layer's live shape at the playhead, as shown. */
        fun valueText(fragment: ParamEditFragment, parameter: UserParameter): String {
            // Without an edit target the label is empty.
            val el = EditFragmentHelper.currentEditTarget(fragment) ?: return ""
            // A stored entry wins over the parameter's default. With neither, the label is empty.
            val value = (el.liveShape.paramValues[parameter.name] ?: parameter.defaultKeyableUserParameterValue ?: return "")
                .valueAtTime(EditFragmentHelper.keyframeTime(fragment))
            // Only Spinner and Slider parameters get text. Points, colours and other kinds return
            // an empty string.
            return when (parameter) {
                is UserParameter.Spinner -> format(parameter.sliderType, value.floatValue)
                is UserParameter.Slider -> format(parameter.sliderType, value.floatValue)
                else -> ""
            }
        }
    }

    /** The parameters of one live shape, each reached on the layer through its entry in the shape's values. */
    class ParamEditor(val shape: LiveShape) {
        /**
         * A new lens chain is built on each call. The map entry is keyed by parameter.name, and
         * the parameter's default is supplied for a layer that has no entry yet.
         */
        fun accessor(parameter: UserParameter): Lens<SceneElement, KeyableUserParameterValue> =
            MapEntryLens<SceneElement, String, KeyableUserParameterValue>(SceneElement::class, typeOf<KeyableUserParameterValue>(),
                PropertyLens(SceneElement::class, LiveShapeRef::paramValues.returnType,
                    KeyablePathRoot(SceneElement::class, SceneElement::liveShape.returnType, SceneElement::liveShape), LiveShapeRef::paramValues),
                parameter.name, parameter.defaultKeyableUserParameterValue)

        /**
         * Narrows the entry lens to the float keyable, the same way the colour and point accessors
         * below narrow it to their own types.
         */
        fun floatAccessor(parameter: UserParameter): Lens<SceneElement, Keyable<Float>> =
            PropertyLens(SceneElement::class, KeyableUserParameterValue::floatValue.returnType, accessor(parameter), KeyableUserParameterValue::floatValue)

        fun colorAccessor(parameter: UserParameter): Lens<SceneElement, Keyable<SolidColor>> =
            PropertyLens(SceneElement::class, KeyableUserParameterValue::colorValue.returnType, accessor(parameter), KeyableUserParameterValue::colorValue)

        fun pointAccessor(parameter: UserParameter): Lens<SceneElement, Keyable<Vector2D>> =
            PropertyLens(SceneElement::class, KeyableUserParameterValue::vec2DValue.returnType, accessor(parameter), KeyableUserParameterValue::vec2DValue)

        /** One parameter's row. */
        class ParamPanel(val view: View) {
            companion object {
                fun bind(fragment: ParamEditFragment, editor: ParamEditor, parameter: UserParameter, parent: ViewGroup): ParamPanel {
                    val context = parent.context
                    // The row is tagged with the parameter name, so it can be found by name among
                    // the rows.
                    val row = LinearLayout(context).apply { tag = parameter.name }
                    val panel = ParamPanel(row)
                    val name = editor.shape.localizedStrings.localize(context, parameter.label)
                    val nameView = TextView(context).apply { id = ViewIds.paramRowLabel; text = name }
                    row.addView(nameView)
                    nameView.setOnClickListener(ParamClickListener(fragment, parameter, editor, nameView, row, name))
                    // The starting widget state falls back from the stored value to the parameter
                    // default, then to KeyableUserParameterValue.DEFAULT. It is read once, at the
                    // playhead, when the row is bound.
                    val value = (EditFragmentHelper.currentEditTarget(fragment)?.liveShape?.paramValues?.get(parameter.name) ?: parameter.defaultKeyableUserParameterValue ?: KeyableUserParameterValue.DEFAULT)
                        .valueAtTime(EditFragmentHelper.keyframeTime(fragment))
                    when (parameter) {
                        is UserParameter.Spinner -> {
                            val valueView = TextView(context).apply { id = ViewIds.paramValue; text = valueText(fragment, parameter) }
                            valueView.setOnClickListener(ParamRefreshClickListener(fragment, parameter, editor, nameView, row, name))
                            // A hundred ticks span the range.
                            val step = (parameter.maxValue - parameter.minValue) / 100f
                            // The same ref goes to the show and hide lambdas, so the hide stops
                            // the animation that the show started.
                            val progress = Ref.ObjectRef<ProgressDialogs.ActiveAnimation>()
                            row.addView(ValueSpinner(context).apply {
                                id = ViewIds.valueSpinner
                                // The spinner counts in steps. For example, min 0 and max 50 give
                                // step 0.5, so the spinner runs from 0 to 100, and a value of 12.3
                                // becomes 24.6, shown as 25.
                                minValue = (parameter.minValue / step).roundToInt()
                                maxValue = (parameter.maxValue / step).roundToInt()
                                this.value = (value.floatValue / step).roundToInt()
                                onValueChanged = SpinnerValueLambda(step, parameter, editor.floatAccessor(parameter), valueView, fragment, panel, valueView)
                                onTrackingTouchStarted = ParamShowLambda(progress, fragment, parameter, editor, nameView, row, name)
                                onTrackingTouchStopped = ParamHideLambda(progress, fragment)
                            })
                            row.addView(valueView)
                        }
                        is UserParameter.Slider -> {
                            val valueView = TextView(context).apply { id = ViewIds.paramValue; text = valueText(fragment, parameter) }
                            // The bar counts in thousandths of the value.
                            row.addView(SeekBar(context).apply {
                                id = ViewIds.paramSeekBar
                                // For example, min 0.25 gives 250, and progress 1234 writes back
                                // 1.234.
                                min = (parameter.minValue * 1000).roundToInt()
                                max = (parameter.maxValue * 1000).roundToInt()
                                progress = (value.floatValue * 1000).roundToInt()
                                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                                        // Only user drags write to the scene. The label is re-read
                                        // through valueText on every progress change.
                                        if (fromUser) setValue(fragment, editor.floatAccessor(parameter), progress / 1000f)
                                        valueView.text = valueText(fragment, parameter)
                                    }
                                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                                        // A touch on the bar marks this row as the edited one and
                                        // sets the busy state, which the stop callback clears.
                                        bindParam(fragment, parameter, editor, nameView, row, name)
                                        setBusy(fragment, true)
                                    }
                                    override fun onStopTrackingTouch(seekBar: SeekBar) = setBusy(fragment, false)
                                })
                            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                            row.addView(valueView)
                        }
                        is UserParameter.Point -> {
                            // The spinner moves the activated component, X until a tap on Y.
                            val x = TextView(context).apply { id = ViewIds.pointX; text = value.vec2DValue.x.roundToInt().toString(); isActivated = true }
                            val y = TextView(context).apply { id = ViewIds.pointY; text = value.vec2DValue.y.roundToInt().toString() }
                            val progress = Ref.ObjectRef<ProgressDialogs.ActiveAnimation>()
                            val spinner = ValueSpinner(context).apply {
                                id = ViewIds.valueSpinner
                                // The point spinner has a fixed range of plus or minus 100000,
                                // whatever the parameter is.
                                minValue = -100_000
                                maxValue = 100_000
                                this.value = value.vec2DValue.x.roundToInt()
                                // The current point is read through the point lens at the
                                // playhead, or the default when there is no edit target, and only
                                // the activated axis is replaced. For example, p = (10.4, 20.6), v
                                // = 15 and X active give (15, 20.6), so the labels read "15" and
                                // "21".
                                onValueChanged = { v ->
                                    val p = EditFragmentHelper.currentEditTarget(fragment)?.let { editor.pointAccessor(parameter).get(it).valueAtTime(EditFragmentHelper.keyframeTime(fragment)) }
                                        ?: parameter.defaultValue
                                    val point = if (x.isActivated) Vector2D(v.toFloat(), p.y) else Vector2D(p.x, v.toFloat())
                                    x.text = point.x.roundToInt().toString()
                                    y.text = point.y.roundToInt().toString()
                                    setValue(fragment, editor.pointAccessor(parameter), point)
                                }
                                // The label stands for the row: marking the row itself would activate both components.
                                onTrackingTouchStarted = ParamShowLambda(progress, fragment, parameter, editor, nameView, nameView, name)
                                onTrackingTouchStopped = ParamHideLambda(progress, fragment)
                            }
                            // Tapping a component activates it, deactivates the other one and
                            // loads the spinner from its label. The label always holds a rounded
                            // whole number, so toInt can parse it, for example "21" gives 21.
                            for ((axis, other) in listOf(x to y, y to x)) axis.setOnClickListener {
                                axis.isActivated = true
                                other.isActivated = false
                                spinner.value = axis.text.toString().toInt()
                            }
                            row.addView(x)
                            row.addView(y)
                            row.addView(spinner)
                        }
                        is UserParameter.Color -> row.addView(ColorView(context, null).apply {
                            id = ViewIds.colorView
                            // The colour at the playhead is shown as a packed int.
                            color = value.colorValue.toInt()
                            setOnClickListener(ColorViewClickListener(fragment, panel, parameter, editor, nameView, row, name, editor.colorAccessor(parameter)))
                        })
                        else -> {}
                    }
                    // The caller adds the returned panel's view to the list.
                    return panel
                }

                /** Marks the row of [parameter] as the one being edited. */
                fun bindParam(fragment: ParamEditFragment, parameter: UserParameter, editor: ParamEditor?, nameView: TextView, itemView: View?, name: String?) {
                    // Only one row stays activated: the previous row is cleared before the new one
                    // is marked and stored.
                    fragment.selectedRow?.isActivated = false
                    itemView?.isActivated = true
                    fragment.selectedRow = itemView
                    // A colour lens is made only for Color parameters when an editor is given. In
                    // every other case colorTarget is cleared, so colour picks have no target.
                    val accessor = editor?.takeIf { parameter is UserParameter.Color }?.colorAccessor(parameter)
                    // Colour picks arrive as packed ARGB ints and are stored as channels from 0 to
                    // 1. For example, a red of 255 becomes 1.0 and 128 becomes about 0.502,
                    // written at the playhead.
                    fragment.colorTarget = if (accessor == null) null else { color ->
                        EditFragmentHelper.applyEdit(fragment) { scene, el ->
                            accessor.update(el) { it.copyWithValueForTime(scene, el, EditFragmentHelper.keyframeTime(fragment), SolidColor(
                                Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f)) }
                        }
                    }
                }

                /** Writes [value] through [lens] at the playhead. */
                fun <T> setValue(fragment: ParamEditFragment, lens: Lens<SceneElement, Keyable<T>>, value: T) = EditFragmentHelper.applyEdit(fragment) { scene, el ->
                    lens.update(el) { it.copyWithValueForTime(scene, el, EditFragmentHelper.keyframeTime(fragment), value) }
                }

                /**
                 * Only the label is updated, with no scene edit. The cast throws for any parameter
                 * that is not a Spinner.
                 */
                fun updateValue(fragment: ParamEditFragment, parameter: UserParameter, panel: ParamPanel, valueView: TextView, value: Float) {
                    valueView.text = format((parameter as UserParameter.Spinner).sliderType, value)
                }
            }
        }
    }
}
