/*
 * Builds and drives the editing panel for the selected scene element: a blend-mode list, buttons
 * for effects and stroke, a bar of actions on the path's knots, and one section per visual effect
 * with a row per parameter. refresh() rebuilds all of this from the scene holder, and the fragment
 * stays subscribed to that holder for as long as its view exists. While a seek bar, spinner or
 * colour dialog is in use, notifyDisabled holds those rebuilds back so the control under the
 * finger is not replaced. Row listeners pass edits to ParameterSection.applyParameter, which
 * writes the value at the playhead through lenses keyed by the effect's instance id and the
 * parameter name. The nested shift classes are scene changes that offset a knot's handles through
 * a lens chain into the outline's contours.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCBKnot
import com.prinovo.app.motion.scene.KeyableCompoundCubicBSpline
import com.prinovo.app.motion.scene.KeyableCubicBSpline
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.widget.HueDiscView
import com.prinovo.widget.YBiasView
import com.prinovo.widget.ValueSpinner
import com.prinovo.app.motion.scene.Quaternion
import java.math.BigDecimal
import java.util.Locale
import com.prinovo.app.motion.scene.copyWithComputedOptionalValueForTime
import java.util.SortedSet
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.app.motion.scene.BlendingMode
import app.frames.ColorPickerDialog
import app.localization.localize
import app.motion.ui.SceneEditCommitter
import com.prinovo.app.motion.activities.ColorPickerActivity
import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.app.motion.lens.MapEntryLens
import com.prinovo.app.motion.lens.PropertyLens
import com.prinovo.app.motion.scene.SceneHolder
import com.prinovo.app.motion.scene.liveshape.getShape
import com.prinovo.app.motion.scene.SceneHolderState
import com.prinovo.app.motion.lens.KeyablePathRoot
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.toInt
import com.prinovo.app.motion.scene.visualEffectsInOrder
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.userparam.defaultKeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.format
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import com.prinovo.app.motion.scene.visualeffect.VisualEffect
import com.prinovo.app.motion.scene.visualeffect.visualEffectById
import com.prinovo.motioz.R
import kotlin.math.roundToInt
import kotlin.reflect.typeOf
import com.prinovo.app.motion.lens.Lens

/**
 * Besides the panel, this holds gesture state that other code reads through the public fields: the
 * drag session, the handle-linking flags and the last drag point. The class is open, so it can be
 * subclassed.
 */
open class EditFragment : Fragment() {
    /**
     * In the shown code these are read only by TrackpadMotionLogMessage, which reaches them as
     * private members of its enclosing class.
     */
    private var snapX = 0
    private var snapY = 0
    /** True while a gesture on the panel is under way: scene changes then leave the rows as they are. */
    var notifyDisabled = false
    /** What runs while a drag on the preview or the panel lasts. */
    var dragSession: dialogs.ProgressDialogs.ActiveAnimation = dialogs.ProgressDialogs.IdleGestureState
    /** Whether moving one handle of a knot turns the other one opposite to it. */
    var isHandlesLinked = true
    /** Whether the linked handle takes the moved handle's length as well. */
    var usesCurveInLength = false
    /** Where the drag on the path's knots was last, in scene space. */
    var pointsDragFrom: Vector2D? = null
    /**
     * Created on first access and given this fragment, so the controller can call back into
     * currentTime, applyChange and the other helpers below.
     */
    val liveShapeHandles by lazy { app.preview.gesture.LiveShapeHandleTouchController(this) }
    /**
     * Replaced wholesale on every refresh. A section held elsewhere, such as in pendingColor,
     * still writes to the right effect because its lenses address the effect by instance id and
     * not by this list.
     */
    private var sections: List<ParameterSection> = emptyList()
    /** The colour parameter the full-screen picker was opened for. */
    private var pendingColor: Pair<ParameterSection, UserParameter>? = null
    /**
     * Kept as one field so that subscribe and unsubscribe receive the same function instance; a
     * lambda written inline at each call would be a different object and could not be removed.
     */
    private val sceneListener: (SceneHolderState) -> Unit = { if (!notifyDisabled) refresh() }

    /**
     * Requires EditFragmentHelper to find a holder for this fragment; a null result throws at the
     * first access, and onViewCreated is the first caller.
     */
    val sceneHolder: SceneHolder get() = EditFragmentHelper.getSceneHolder(this)!!
    /** The playhead in the selected element's own time, the time its keyframes use. */
    val currentTime: Float get() = EditFragmentHelper.getKeyframeTime(this)
    /**
     * The function forms below delegate to EditFragmentHelper with this fragment; scene edits from
     * rows, header buttons and the knot actions all funnel through applyChange.
     */
    fun currentTime() = currentTime
    fun selectedElement() = EditFragmentHelper.selectedElement(this)
    fun applyChange(f: (Scene, SceneElement) -> SceneElement) = EditFragmentHelper.applyChange(this, f)
    fun updateSelectedElement(f: (Scene, SceneElement) -> SceneElement) = EditFragmentHelper.updateSelectedElement(this, f)
    fun startDragSession() = EditFragmentHelper.startSession(this)

    /**
     * The panel is built in code, top to bottom: blend-mode categories, the effect and stroke
     * buttons, the points bar, and the list that refresh() fills. The ids set here are the ones
     * refresh() later looks up.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val list = LinearLayout(context).apply { id = R.id.effectList; orientation = LinearLayout.VERTICAL }
        val buttons = LinearLayout(context).apply {
            addView(Button(context).apply { id = R.id.addEffectButton; setText(R.string.add_effect); setOnClickListener { onAddEffectClick() } })
            addView(Button(context).apply { id = R.id.trackButton; setText(R.string.stroke_and_border); setOnClickListener { toggleTrackPanel() } })
        }
        // What is done to the path's knots; shown in points mode
        val pointsBar = LinearLayout(context).apply {
            id = R.id.pointsBar
            addView(Button(context).apply { id = R.id.contoursButton; setText(R.string.contours); setOnClickListener { showOutlineMenu(it) } })
            addView(Button(context).apply { id = R.id.deletePointButton; setText(R.string.delete_point); setOnClickListener { deleteSelectedKnot() } })
            addView(Button(context).apply { id = R.id.keyPointsButton; setText(R.string.add_keyframe); setOnClickListener { addKeyframeToSelectedKnots() } })
        }
        val blendModes = RecyclerView(context).apply {
            id = R.id.blendModeCategories
            layoutManager = LinearLayoutManager(context)
            // The adapter starts from the element selected when the view is created, or NORMAL
            // when none is; refresh() keeps its blendingMode in sync afterwards. Picking a mode
            // writes it to the selected element, and a reported position of 0 or more is scrolled
            // into view.
            adapter = CategoryAdapter(selectedElement()?.blendingMode ?: BlendingMode.NORMAL, { _, position ->
                if (position >= 0) scrollToPosition(position)
            }, { mode -> applyChange { _, el -> el.copy(blendingMode = mode) } })
        }
        return ScrollView(context).apply {
            // Bottom gravity takes effect only when the parent is a FrameLayout; the panel then
            // sits at the bottom edge and wraps its content height.
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(blendModes)
                addView(buttons)
                addView(pointsBar)
                addView(list)
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Subscribing here and unsubscribing in onDestroyView ties scene updates to the view's
        // lifetime. The direct refresh shows the current state without waiting for the first
        // change.
        sceneHolder.subscribe(sceneListener)
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is removed so later scene changes do not call refresh() for a view that is
        // gone; refresh() also returns early when view is null.
        sceneHolder.unsubscribe(sceneListener)
    }

    /** Rebuilds the panel for the selected layer: one section per effect, in the layer's order. */
    fun refresh() {
        // Returns without doing anything before the view exists or after it is destroyed.
        val root = view ?: return
        val list = root.findViewById<LinearLayout>(R.id.effectList)
        val el = selectedElement()
        // A live shape's handles, or else the path's knots, take preview touches while its layer is shown here
        val mode = when {
            // A live shape takes precedence over an outline: an element with both gets the
            // live-shape mode, and an element with neither gets 0.
            el?.liveShape?.getShape() != null -> R.id.editmode_live_shape
            el?.outline?.contours.orEmpty().isNotEmpty() -> R.id.editmode_edit_points
            else -> 0
        }
        // Only modes this panel owns are overwritten. If the holder is in some other edit mode,
        // that mode is kept and the points bar stays hidden. If it is in points mode and the newly
        // selected element has no contours, the mode drops to 0.
        if (sceneHolder.editMode in setOf(0, R.id.editmode_live_shape, R.id.editmode_edit_points)) sceneHolder.editMode = mode
        root.findViewById<View>(R.id.pointsBar).visibility = if (sceneHolder.editMode == R.id.editmode_edit_points) View.VISIBLE else View.GONE
        // Delete acts on the selected knot (a tap on one selects it), key on the selected knots
        val selection = sceneHolder.selection
        // A negative selectedPoint stands for no knot selected, which disables Delete. Key stays
        // enabled if a multi-selection exists even without a single selected knot.
        root.findViewById<View>(R.id.deletePointButton).isEnabled = selection.selectedPoint >= 0
        root.findViewById<View>(R.id.keyPointsButton).isEnabled = selection.selectedPoint >= 0 || selection.multiSelectPoints.isNotEmpty()
        // The panel is hidden with no element, but the steps below still run, so the list is
        // cleared and sections becomes empty.
        root.visibility = if (el == null) View.GONE else View.VISIBLE
        if (el != null) (root.findViewById<RecyclerView>(R.id.blendModeCategories).adapter as CategoryAdapter).blendingMode = el.blendingMode
        list.removeAllViews()
        // The position passed to each section is its index in visualEffectsInOrder, taken before
        // unknown effect ids are dropped. For example, if the effect at index 1 has no definition,
        // the sections get positions 0 and 2, which still match the indices that
        // onToggleVisibility and the duplicate action look up.
        sections = el?.visualEffectsInOrder.orEmpty().mapIndexedNotNull { position, ref ->
            visualEffectById(ref.id)?.let { ParameterSection(this, ref, it, position) }
        }
        for (section in sections) list.addView(section.buildView(list))
    }

    /** Opens the stroke, border and shadow panel of the layer, or closes it when it shows. */
    fun toggleTrackPanel() {
        val track = parentFragmentManager.findFragmentByTag("Track")
        // The same "Track" tag is used to find and to add the panel, so a second tap finds the
        // open instance and closes it through ClosePanelAction instead of stacking another. The
        // panel goes into the editPanels container.
        if (track != null) ClosePanelAction(track)() else parentFragmentManager.beginTransaction().add(R.id.editPanels, Track(), "Track").commit()
    }

    /** Offers the effects panel's catalogue, with its search and its lock on member effects. */
    fun onAddEffectClick() {
        (parentFragmentManager.findFragmentByTag("EffectsFragment") as? EffectsFragment)?.toggleCatalogue()
    }

    /** Opens or folds the effect at [position] of the layer's list. */
    fun onToggleVisibility(position: Int) = applyChange { _, el ->
        val ref = el.visualEffectsInOrder[position]
        // Adding a pair whose key is already in the map replaces that entry. Only the tapped
        // effect's expanded flag flips, and every other effect reference is kept as it was.
        el.copy(visualEffects = el.visualEffects + (ref.instanceId to ref.copy(expanded = !ref.expanded)))
    }

    /**
     * The second argument to AddEffectToElementAction is null here.
     */
    fun addEffect(effect: VisualEffect) = applyChange(AddEffectToElementAction(effect, null))

    private val vec3DValueGetter = KeyableUserParameterValue::vec3DValue

    /**
     * A callable wrapper around onAddEffectClick. It is inner, so each instance keeps a reference
     * to its fragment.
     */
    inner class OnAddEffectClickAction : () -> Unit {
        override operator fun invoke() {
            onAddEffectClick()
        }
    }

    /** Opens the full-screen picker for a colour parameter of [section]. */
    fun launchColorPicker(section: ParameterSection, parameter: UserParameter, color: Int, allowAlpha: Boolean) {
        // Remembered so the result can be routed back to the same section and parameter. Only one
        // pick can be pending at a time; a later launch overwrites it.
        pendingColor = section to parameter
        // Request code 100 must match the check in onActivityResult. The lens is passed as its
        // string form.
        startActivityForResult(Intent(activity, ColorPickerActivity::class.java)
            .putExtra("CURRENT_COLOR", color)
            .putExtra("ALLOW_ALPHA", allowAlpha)
            .putExtra("COLOR_LENS", section.parameterLens(parameter).toString()), 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val pending = pendingColor
        // A result is consumed only for request 100 with RESULT_OK, data and a pending parameter;
        // anything else goes to the superclass.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null && pending != null) {
            pendingColor = null
            // A missing COLOR extra reads as 0. The colour is written at the current playhead
            // through the remembered section, as in setColor.
            pending.first.setColor(pending.second, data.getIntExtra("COLOR", 0))
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        /**
         * Lets the row listeners and dialogs nested in ParameterSection toggle the flag through
         * the companion.
         */
        fun setNotifyDisabled(fragment: EditFragment, disabled: Boolean) {
            fragment.notifyDisabled = disabled
        }
    }

    /** The panel of one effect of the selected layer: its name, its actions and a row per parameter. */
    class ParameterSection(val fragment: EditFragment, val ref: KeyableVisualEffectRef, val effect: VisualEffect, val position: Int) {
        /**
         * Addresses the effect by ref.instanceId inside the element's visualEffects map, so it
         * still finds the effect after the effect moves in the order. It is built once per section
         * and shared by every parameter lens.
         */
        val effectLens: Lens<SceneElement, KeyableVisualEffectRef> = MapEntryLens<SceneElement, Long, KeyableVisualEffectRef>(SceneElement::class,
                typeOf<KeyableVisualEffectRef>(), KeyablePathRoot(SceneElement::class, SceneElement::visualEffects.returnType, SceneElement::visualEffects), ref.instanceId)
        /**
         * All three names return the same lens.
         */
        fun effectLens() = effectLens
        fun visualEffectLens() = effectLens
        fun effectAccessor() = effectLens

        /**
         * Chains effectLens, then the effect's parameters map, then the entry for parameter.name,
         * with the parameter's default given to the entry lens.
         */
        fun parameterLens(parameter: UserParameter): Lens<SceneElement, KeyableUserParameterValue> =
            MapEntryLens<SceneElement, String, KeyableUserParameterValue>(SceneElement::class, typeOf<KeyableUserParameterValue>(),
                    PropertyLens(SceneElement::class, KeyableVisualEffectRef::parameters.returnType, effectLens, KeyableVisualEffectRef::parameters),
                    parameter.name, parameter.defaultKeyableUserParameterValue)

        /** The value of [parameter] at the playhead. */
        fun valueOf(parameter: UserParameter) =
            (ref.parameters[parameter.name] ?: parameter.defaultKeyableUserParameterValue ?: KeyableUserParameterValue.DEFAULT).valueAtTime(fragment.currentTime)

        /** The rotation of the effect's orientation parameter at the playhead, as the selected layer holds it now. */
        fun currentOrientation(): Quaternion {
            // Throws NoSuchElementException if the effect has no Orientation parameter; only the
            // first one is used.
            val parameter = effect.parameters.first { it is UserParameter.Orientation }
            // Unlike valueOf, this reads the element as it is now, so it reflects edits made since
            // the section was built. It is null when nothing is selected or the lens finds no
            // effect.
            val value = fragment.selectedElement()?.let { effectLens.getOrNull(it) }?.parameters?.get(parameter.name)
            // Falls back to the parameter's default when the entry is absent; that default must
            // then be non-null.
            return (value ?: parameter.defaultKeyableUserParameterValue!!).quatValue.valueAtTime(fragment.currentTime)
        }

        /** Marks the effect locally applied and writes what [f] makes of [parameter]'s value. */
        fun applyParameter(parameter: UserParameter, f: (Scene, SceneElement, KeyableUserParameterValue) -> KeyableUserParameterValue) {
            // Both writes happen in one applyChange. locallyApplied is set first, and the
            // parameter is then modified on that copy, so the result carries both. The function f
            // still receives the element as it was before the flag was set.
            fragment.applyChange { scene, el ->
                val applied = PropertyLens(SceneElement::class, KeyableVisualEffectRef::locallyApplied.returnType, effectLens,
                        KeyableVisualEffectRef::locallyApplied).set(el, true)
                parameterLens(parameter).modify(applied) { f(scene, el, it) }
            }
        }

        /**
         * Writes the value as of the playhead through copyWithValueForTime, leaving the other
         * fields of the parameter value unchanged.
         */
        fun setFloat(parameter: UserParameter, value: Float) = applyParameter(parameter) { scene, el, v ->
            v.copy(floatValue = v.floatValue.copyWithValueForTime(scene, el, fragment.currentTime, value))
        }

        fun setPoint(parameter: UserParameter, value: Vector2D) = applyParameter(parameter) { scene, el, v ->
            v.copy(vec2DValue = v.vec2DValue.copyWithValueForTime(scene, el, fragment.currentTime, value))
        }

        /**
         * Each 0–255 channel is scaled to 0–1. For example, 0x80FF0000 becomes red 1, green 0,
         * blue 0 and alpha 128/255 ≈ 0.502.
         */
        fun setColor(parameter: UserParameter, color: Int) = applyParameter(parameter) { scene, el, v ->
            v.copy(colorValue = v.colorValue.copyWithValueForTime(scene, el, fragment.currentTime, SolidColor(
                    Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f)))
        }

        fun buildView(parent: ViewGroup): View {
            val context = parent.context
            val header = LinearLayout(context).apply {
                addView(TextView(context).apply { id = R.id.effectName; text = effect.localizedStrings.localize(context, effect.name) })
                // Duplicate addresses the effect by its position in the layer's order. Delete and
                // reset address it by instance id; reset also gets the position and the effect
                // definition.
                addView(headerButton(context, R.id.effectDuplicate, R.string.effect_duplicate) { fragment.applyChange(DuplicateEffectSceneAction(position)) })
                addView(headerButton(context, R.id.effectDelete, R.string.effect_delete) { fragment.applyChange(DeleteEffectSceneAction(ref.instanceId)) })
                addView(headerButton(context, R.id.effectCopy, R.string.effect_copy) { SceneEditCommitter.copyEffects(listOf(ref)) })
                addView(headerButton(context, R.id.effectReset, R.string.effect_reset) { fragment.applyChange(ResetEffectDefaultsSceneAction(ref.instanceId, position, effect)) })
            }
            return LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // The section view is tagged with the instance id, and each row with its parameter
                // name, so views can be matched back to the model.
                tag = ref.instanceId
                addView(header)
                // One row per parameter, in the effect's declared order. A kind not handled below
                // still gets a row, holding only its label.
                for (parameter in effect.parameters) addView(ParameterRowBinder.bind(this@ParameterSection, parameter, context).rowView)
            }
        }

        private fun headerButton(context: Context, id: Int, label: Int, action: () -> Unit) = Button(context).apply {
            this.id = id
            setText(label)
            setOnClickListener { action() }
        }

        /** One parameter's row: its label and the control of its kind. */
        class ParameterRowBinder(val rowView: LinearLayout) {
            /**
             * The same view as rowView.
             */
            val containerView: View get() = rowView

            companion object {
                fun bind(section: ParameterSection, parameter: UserParameter, context: Context): ParameterRowBinder {
                    val fragment = section.fragment
                    // The label is added first in every row, so the later
                    // findViewById(R.id.parameterLabel) calls find it.
                    val row = LinearLayout(context).apply { tag = parameter.name }
                    val binder = ParameterRowBinder(row)
                    row.addView(TextView(context).apply {
                        id = R.id.parameterLabel
                        text = section.effect.localizedStrings.localize(context, parameter.label)
                    })
                    // The value at the playhead is read once; every control below starts from it.
                    val value = section.valueOf(parameter)
                    when (parameter) {
                        is UserParameter.Slider, is UserParameter.Spinner -> {
                            // Slider and Spinner share this branch: both become a seek bar plus a
                            // text label and differ only in where the range and type come from.
                            val (min, max, type) = when (parameter) {
                                is UserParameter.Slider -> Triple(parameter.minValue, parameter.maxValue, parameter.sliderType)
                                else -> (parameter as UserParameter.Spinner).let { Triple(it.minValue, it.maxValue, it.sliderType) }
                            }
                            val label = TextView(context).apply { id = R.id.tv_foreground; text = format(type, value.floatValue) }
                            // Progress is the value scaled by 1000.
                            row.addView(SeekBar(context).apply {
                                id = R.id.valueSeekBar
                                // At 1000 steps per unit, a range of 0 to 2.5 gives progress 0 to
                                // 2500, a value of 1.2 starts at progress 1200, and progress 734
                                // writes 0.734. Values between steps are rounded to the nearest
                                // 0.001.
                                this.min = (min * 1000).roundToInt()
                                this.max = (max * 1000).roundToInt()
                                progress = (value.floatValue * 1000).roundToInt()
                                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                                        // Progress set from code, such as the initial value above,
                                        // is not written back to the scene.
                                        if (!fromUser) return
                                        val newValue = progress / 1000f
                                        label.text = format(type, newValue)
                                        section.setFloat(parameter, newValue)
                                    }
                                    // While the thumb is held, scene changes do not call
                                    // refresh(), which would remove this seek bar mid-drag. The
                                    // flag is cleared when the touch ends.
                                    override fun onStartTrackingTouch(seekBar: SeekBar) { setNotifyDisabled(fragment, true) }
                                    override fun onStopTrackingTouch(seekBar: SeekBar) { setNotifyDisabled(fragment, false) }
                                })
                            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                            row.addView(label)
                        }
                        is UserParameter.Switch -> row.addView(Switch(context).apply {
                            id = R.id.valueSwitch
                            isChecked = value.boolValue
                            // By the time a CompoundButton's click listener runs, the switch has
                            // already toggled, so isChecked is the new state that gets written.
                            setOnClickListener { section.applyParameter(parameter) { _, _, v -> v.copy(boolValue = isChecked) } }
                        })
                        is UserParameter.Selector -> row.addView(TextView(context).apply {
                            id = R.id.choiceValue
                            // Shows the label of the choice whose value equals the current int. If
                            // none matches, the text stays empty.
                            text = parameter.choices.firstOrNull { it.value == value.intValue }?.label
                                ?.let { section.effect.localizedStrings.localize(context, it) }
                            setOnClickListener { v ->
                                val popup = PopupMenu(context, v)
                                // Each menu item's id and order are its index in choices, which is
                                // how the click handler below maps the tapped item back to a
                                // choice.
                                parameter.choices.forEachIndexed { i, choice ->
                                    popup.menu.add(0, i, i, section.effect.localizedStrings.localize(context, choice.label))
                                }
                                popup.setOnMenuItemClickListener { item ->
                                    section.applyParameter(parameter) { _, _, old -> old.copy(intValue = parameter.choices[item.itemId].value) }
                                    true
                                }
                                popup.show()
                            }
                        })
                        is UserParameter.Point -> {
                            val x = pointField(context, R.id.pointX, value.vec2DValue.x)
                            val y = pointField(context, R.id.pointY, value.vec2DValue.y)
                            // Writes only when both fields parse as floats, so a half-typed field
                            // changes nothing. Returning false leaves the editor's default
                            // handling of the action in place.
                            val apply = TextView.OnEditorActionListener { _, _, _ ->
                                val px = x.text.toString().toFloatOrNull()
                                val py = y.text.toString().toFloatOrNull()
                                if (px != null && py != null) section.setPoint(parameter, Vector2D(px, py))
                                false
                            }
                            x.setOnEditorActionListener(apply)
                            y.setOnEditorActionListener(apply)
                            row.addView(x)
                            row.addView(y)
                            // The spinner counts in the point's steps and moves the activated component.
                            val axes = listOf(PointPropVal(x, Color.RED, XExtractor) { p, f -> p.copy(x = f) }, PointPropVal(y, Color.GREEN, { p -> p.y }, pointYSetter))
                            val spinner = axisSpinner(context, fragment, PointStepUpdater(section, parameter, fragment, axes))
                            val label = row.findViewById<TextView>(R.id.parameterLabel)
                            for (axis in axes) {
                                axis.view.setOnClickListener(PointSpinnerClickListener(section, parameter, fragment, axes, axis, spinner, label, row, binder, label.text.toString()))
                                axis.view.setOnLongClickListener(PointLongClickListener(section, parameter, fragment, axis, axes))
                            }
                            // X starts as the active component, so the needle colour and range
                            // below are taken from the x axis.
                            x.isActivated = true
                            spinner.needleColor = Color.RED
                            // The range and value are counted in steps. With step 0.5, a
                            // minOffset.x of -100 gives -200 and an x of 12.5 gives 25.
                            spinner.minValue = (parameter.minOffset.x / parameter.step).roundToInt()
                            spinner.maxValue = (parameter.maxOffset.x / parameter.step).roundToInt()
                            spinner.value = (value.vec2DValue.x / parameter.step).roundToInt()
                            row.addView(spinner)
                        }
                        is UserParameter.Orientation -> {
                            // Three axis views, red, green and blue, each with a getter and a
                            // setter for one angle of the quaternion.
                            val axes = listOf(OrientationPropVal(axisView(context, R.id.pointX), Color.RED, quaternionPitchLambda, SetQuaternionPitchLambda),
                                OrientationPropVal(axisView(context, R.id.pointY), Color.GREEN, YawExtractor, YawSetter),
                                OrientationPropVal(axisView(context, R.id.pointZ), Color.BLUE, RollExtractor, RollSetter))
                            // Degrees about the activated axis.
                            val spinner = axisSpinner(context, fragment, QuatComponentSetter(section, parameter, fragment, axes)).apply { minValue = -180; maxValue = 180 }
                            val label = row.findViewById<TextView>(R.id.parameterLabel)
                            for (axis in axes) {
                                // Each axis view shows its angle rounded to a whole number.
                                axis.view.text = axis.get(value.quatValue).roundToInt().toString()
                                axis.view.setOnClickListener(OrientationSelectListener(section, parameter, fragment, axes, spinner, axis, label, row, binder, label.text.toString()))
                                axis.view.setOnLongClickListener(QuatLongClickListener(section, parameter, fragment, axis, axes))
                                row.addView(axis.view)
                            }
                            // The first axis starts as the active one: its needle colour and
                            // rounded angle set up the spinner.
                            axes[0].view.isActivated = true
                            spinner.needleColor = axes[0].needleColor
                            spinner.value = axes[0].get(value.quatValue).roundToInt()
                            row.addView(spinner)
                        }
                        is UserParameter.Vec3D -> {
                            // The same pattern for a 3D vector, one axis view per component.
                            val axes = listOf(XYZPropVal(axisView(context, R.id.pointX), Color.RED, VectorXGetter.INSTANCE, VectorWithXCopier()),
                                XYZPropVal(axisView(context, R.id.pointY), Color.GREEN, VectorYGetter.INSTANCE, VectorWithYCopier()),
                                XYZPropVal(axisView(context, R.id.pointZ), Color.BLUE, VectorZGetter.INSTANCE, SetVector3DZLambda))
                            // The spinner spans -100,000 to 100,000 whole units; components are
                            // shown and set rounded.
                            val spinner = axisSpinner(context, fragment, SliderValueListener(section, parameter, fragment, axes)).apply { minValue = -100_000; maxValue = 100_000 }
                            val label = row.findViewById<TextView>(R.id.parameterLabel)
                            for (axis in axes) {
                                axis.view.text = axis.get(value.vec3DValue).roundToInt().toString()
                                // The label stands for the row: marking the row itself would activate every component.
                                axis.view.setOnClickListener(SpinnerItemClickListener(section, parameter, fragment, axes, axis, spinner, label, label, binder, label.text.toString()))
                                axis.view.setOnLongClickListener(Vec3DLongClickListener(section, parameter, fragment, axis, axes))
                                row.addView(axis.view)
                            }
                            axes[0].view.isActivated = true
                            spinner.needleColor = axes[0].needleColor
                            spinner.value = axes[0].get(value.vec3DValue).roundToInt()
                            row.addView(spinner)
                        }
                        is UserParameter.Color -> row.addView(ColorView(context, null).apply {
                            id = R.id.colorView
                            color = value.colorValue.toInt()
                            // The click opens the in-panel dialog for this swatch;
                            // launchColorPicker on the fragment is the full-screen alternative.
                            setOnClickListener { v -> openColorPicker(section, parameter, v as ColorView) }
                        })
                        else -> {}
                    }
                    return binder
                }

                /** Marks the row being edited. */
                fun beginParameterEdit(fragment: EditFragment, parameter: UserParameter, section: ParameterSection, label: TextView, view: View, binder: ParameterRowBinder, paramName: String) {
                    // Only sets the activated state of the given view; the other arguments are
                    // accepted but not used.
                    view.isActivated = true
                }

                /**
                 * refreshRow and syncInitialViewToModelValue both do exactly what
                 * beginParameterEdit does.
                 */
                fun refreshRow(fragment: EditFragment, parameter: UserParameter, section: ParameterSection, label: TextView, view: View, binder: ParameterRowBinder, paramName: String) =
                    beginParameterEdit(fragment, parameter, section, label, view, binder, paramName)
                fun syncInitialViewToModelValue(fragment: EditFragment, parameter: UserParameter, section: ParameterSection, label: TextView, view: View, binder: ParameterRowBinder, paramName: String) =
                    beginParameterEdit(fragment, parameter, section, label, view, binder, paramName)
                /**
                 * Marks [label] as the label of the parameter being edited, the only one of its section. The row itself
                 * is left as it is: activating it would activate its component views too.
                 */
                fun selectParameter(fragment: EditFragment, parameter: UserParameter, section: ParameterSection, label: TextView, view: View, binder: ParameterRowBinder, paramName: String) {
                    (view.parent as? ViewGroup)?.let { list -> for (i in 0 until list.childCount) list.getChildAt(i).findViewById<View>(R.id.parameterLabel)?.isActivated = false }
                    label.isActivated = true
                }
                /**
                 * bindRow and updateOrientationControls both do exactly what selectParameter does.
                 */
                fun bindRow(fragment: EditFragment, parameter: UserParameter, section: ParameterSection, label: TextView, view: View, binder: ParameterRowBinder, paramName: String) =
                    selectParameter(fragment, parameter, section, label, view, binder, paramName)
                fun updateOrientationControls(fragment: EditFragment, parameter: UserParameter, section: ParameterSection, label: TextView, view: View, binder: ParameterRowBinder, paramName: String) =
                    selectParameter(fragment, parameter, section, label, view, binder, paramName)

                /** A point component as its step shows it: as many decimals as the step has, e.g. "12.5" for a step of 0.5. */
                fun formatStepValue(value: Float, parameter: UserParameter): String {
                    // The step is read through its string form, so 0.1 counts as one decimal
                    // rather than the long binary expansion of the float. Trailing zeros are
                    // dropped, and a negative scale such as that of 10 becomes 0. A step of 0.25
                    // therefore formats 12.5 as "12.50". The parameter must be a Point.
                    val decimals = BigDecimal((parameter as UserParameter.Point).step.toString()).stripTrailingZeros().scale().coerceAtLeast(0)
                    // Uses the device locale, so some locales print a decimal comma.
                    return String.format(Locale.getDefault(), "%.${decimals}f", value)
                }

                private fun axisView(context: Context, id: Int) = TextView(context).apply { this.id = id }

                /** The spinner of a row of components; a drag on it is one edit, the panel left as it is until it ends. */
                private fun axisSpinner(context: Context, fragment: EditFragment, onChange: (Int) -> Unit) = ValueSpinner(context).apply {
                    id = R.id.valueSpinner
                    onValueChanged = onChange
                    onTrackingTouchStarted = ParamResetAction(fragment)
                    onTrackingTouchStopped = ParamClearAction(fragment)
                }

                /** Puts [parameter] back to its default value. */
                fun resetParameter(fragment: EditFragment, parameter: UserParameter, section: ParameterSection, label: TextView, view: View, binder: ParameterRowBinder, paramName: String) =
                    section.applyParameter(parameter) { _, _, _ -> parameter.defaultKeyableUserParameterValue ?: KeyableUserParameterValue.DEFAULT }

                fun onSpinnerChangedStatic(fragment: EditFragment, parameter: UserParameter, binder: ParameterRowBinder, valueLabel: TextView, value: Float) {
                    // The parameter must be a Spinner; only the label text changes and nothing is
                    // written.
                    valueLabel.text = format((parameter as UserParameter.Spinner).sliderType, value)
                }

                fun updateHueDiscLabel(parameter: UserParameter.HueDisc, label: TextView, value: Vector3D) {
                    // Hue is shown in degrees and strength in percent: (0.25, 0.5) reads "90°
                    // 50%". The z component is not shown.
                    label.text = "${(value.x * 360).roundToInt()}\u00b0 ${(value.y * 100).roundToInt()}%"
                }

                /** Selects a hue-disc row: the disc and the bias bar show the parameter's value at the playhead. */
                fun onHueDiscClickStatic(fragment: EditFragment, disc: UserParameter.HueDisc, section: ParameterSection, label: TextView, view: View, binder: ParameterRowBinder, yBias: YBiasView, hueDisc: HueDiscView, valueLabel: TextView) {
                    beginParameterEdit(fragment, disc, section, label, view, binder, disc.name)
                    // The value is read from the section's snapshot at the playhead: x is the hue,
                    // y the strength and z the bias.
                    val value = section.valueOf(disc).vec3DValue
                    hueDisc.hue = value.x
                    hueDisc.strength = value.y
                    yBias.bias = value.z
                    updateHueDiscLabel(disc, valueLabel, value)
                }

                /**
                 * The keypad allows signed decimals, and Done fires the editor action listener set
                 * in bind().
                 */
                private fun pointField(context: Context, id: Int, value: Float) = EditText(context).apply {
                    this.id = id
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                    imeOptions = EditorInfo.IME_ACTION_DONE
                    setText(value.toString())
                }

                /** Opens the picker under the swatch; every colour it reports is written at the playhead. */
                fun openColorPicker(section: ParameterSection, parameter: UserParameter, swatch: ColorView): ColorPickerDialog {
                    val fragment = section.fragment
                    val dialog = ColorPickerDialog(swatch.context, swatch.color)
                    // Chroma key colors are always opaque
                    if (section.effect.id.endsWith("chromakey")) dialog.colorPicker.setAllowAlpha(false)
                    dialog.colorPicker.setOnColorChangeListener(ParameterColorChangeListener(swatch, fragment, section, parameter))
                    dialog.colorPicker.setPalletteClickListener(ParameterPaletteClickListener(fragment, dialog, section, parameter))
                    dialog.colorPicker.setSceneHolder(fragment.sceneHolder)
                    // The swatch is linked to the live picker while the dialog is open, and
                    // unlinked on dismiss.
                    swatch.colorWidget = dialog.colorPicker
                    // Rebuilds are held back while the dialog is open, so each reported colour
                    // updates the scene without rebuilding the row.
                    setNotifyDisabled(fragment, true)
                    dialog.setOnDismissListener {
                        swatch.colorWidget = null
                        // The order matters: the flag is cleared before refresh(), which would
                        // otherwise be a no-op only for listener calls. The direct call shows the
                        // final colour once.
                        setNotifyDisabled(fragment, false)
                        fragment.refresh()
                    }
                    dialog.show(swatch)
                    return dialog
                }
            }
        }
    }

    /**
     * These objects hold property references whose return types supply the type arguments for the
     * lens chains below.
     */
    object SceneElementOutlineProperty {
        val outlineGetter = SceneElement::outline
    }
    object KeyableContoursProperty {
        val contoursGetter = KeyableCompoundCubicBSpline::contours
    }
    object KeyableKnotsProperty {
        val knotsGetter = KeyableCubicBSpline::knots
    }

    /**
     * A scene change that offsets both handles of one knot at a given time. The first index
     * selects the contour and the second selects the knot within it.
     */
    class SceneElementKnotShift(
        val firstIndex: Int,
        val secondIndex: Int,
        val time: Float,
        val offset: Vector2D
    ) :
        (Scene, SceneElement) -> SceneElement {
        override fun invoke(sourceScene: Scene, sourceElement: SceneElement): SceneElement {
            // Lens: element.outline.contours[firstIndex].knots[secondIndex]
            val outlineLens = com.prinovo.app.motion.lens.KeyablePathRoot(SceneElement::class,
                SceneElementOutlineProperty.outlineGetter.returnType,
                SceneElementOutlineProperty.outlineGetter)
            val contoursLens = com.prinovo.app.motion.lens.PropertyLens(SceneElement::class,
                KeyableContoursProperty.contoursGetter.returnType,
                outlineLens, KeyableContoursProperty.contoursGetter)
            val firstLens = com.prinovo.app.motion.lens.IndexLens(SceneElement::class,
                contoursLens.type.arguments[0].type!!,
                contoursLens, firstIndex)
            val knotsLens = com.prinovo.app.motion.lens.PropertyLens(SceneElement::class,
                KeyableKnotsProperty.knotsGetter.returnType,
                firstLens, KeyableKnotsProperty.knotsGetter)
            val actualLens = com.prinovo.app.motion.lens.IndexLens(SceneElement::class,
                knotsLens.type.arguments[0].type!!,
                knotsLens, secondIndex)

            // Only curveIn and curveOut are offset; every other field of the knot is copied
            // unchanged.
            return actualLens.modify(sourceElement){ originalKnot ->

                val curveInOffset = originalKnot.curveIn.copyWithComputedOptionalValueForTime(sourceScene, sourceElement, time){ value ->
                    Vector2D(value.x + offset.x, value.y + offset.y)
                }
                // Each handle's value at the given time gets the offset added and is written back
                // for that time. With an offset of (3, -2), a handle at (10, 5) moves to (13, 3).
                val curveOutOffset = originalKnot.curveOut.copyWithComputedOptionalValueForTime(sourceScene, sourceElement, time){ value ->
                    Vector2D(value.x + offset.x, value.y + offset.y)
                }
                originalKnot.copy(
                    curveIn = curveInOffset,
                    curveOut = curveOutOffset
                )
            }
        }
    }

    /**
     * A second set of property holders, used only by SceneElementCurveOutShift.
     */
    object SceneOutlineAccessorC {
        val outlineGetterD = SceneElement::outline
    }

    object KeyableContoursProperty3 {
        val contoursGetterC = KeyableCompoundCubicBSpline::contours
    }

    object KeyableKnotsAccessor {
        val knotsGetterA = KeyableCubicBSpline::knots
    }

    object KeyableCurveOutAccessor {
        val curveOutGetter = KeyableCBKnot::curveOut
    }

    /**
     * Like SceneElementKnotShift, but the lens goes one step further to curveOut, so only the
     * outgoing handle moves and curveIn is left alone.
     */
    class SceneElementCurveOutShift(
        val firstIndex: Int,
        val secondIndex: Int,
        val time: Float,
        val offset: Vector2D
    ) :
        (Scene, SceneElement) -> SceneElement {
        override fun invoke(sourceScene: Scene, sourceElement: SceneElement): SceneElement {
            // Lens: element.outline.contours[firstIndex].knots[secondIndex].curveOut
            val outlineLens = com.prinovo.app.motion.lens.KeyablePathRoot(SceneElement::class,
                SceneOutlineAccessorC.outlineGetterD.returnType,
                SceneOutlineAccessorC.outlineGetterD)
            val contoursLens = com.prinovo.app.motion.lens.PropertyLens(SceneElement::class,
                KeyableContoursProperty3.contoursGetterC.returnType,
                outlineLens, KeyableContoursProperty3.contoursGetterC)
            val firstLens = com.prinovo.app.motion.lens.IndexLens(SceneElement::class,
                contoursLens.type.arguments[0].type!!,
                contoursLens, firstIndex)
            val knotsLens = com.prinovo.app.motion.lens.PropertyLens(SceneElement::class,
                KeyableKnotsAccessor.knotsGetterA.returnType,
                firstLens, KeyableKnotsAccessor.knotsGetterA)
            val knotLens = com.prinovo.app.motion.lens.IndexLens(SceneElement::class,
                knotsLens.type.arguments[0].type!!,
                knotsLens, secondIndex)
            val actualLens = com.prinovo.app.motion.lens.PropertyLens(SceneElement::class,
                KeyableCurveOutAccessor.curveOutGetter.returnType,
                knotLens, KeyableCurveOutAccessor.curveOutGetter)

            // Adds the offset to curveOut's value at the given time and writes it back for that
            // time.
            return actualLens.modify(sourceElement){ originalCurveOut ->
                originalCurveOut.copyWithComputedOptionalValueForTime(sourceScene, sourceElement, time){ value ->
                    Vector2D(value.x + offset.x, value.y + offset.y)
                }
            }
        }
    }

    /**
     * A function that builds a description of a trackpad motion, so the string is only assembled
     * when it is invoked.
     */
    class TrackpadMotionLogMessage(
        val stopLocations: List<Vector2D>,
        val absStartLocation: Vector2D,
        val dxList: SortedSet<Float>,
        val dyList: SortedSet<Float>,
        val fragment: EditFragment
    ) :
        () -> String {
        override fun invoke(): String {
            // snapX and snapY are read from the fragment at the moment of invocation, not when the
            // message object was created.
            return "onStartTrackpadMotion: stopLocations=${stopLocations} absStartLocation=${absStartLocation} dxlist=$dxList dylist=$dyList snapX=${fragment.snapX} snapY=${fragment.snapY}"
        }

    }
}
