/*
 * Builds, in code, a panel that edits one edge decoration (stroke, first border or drop shadow) of
 * the selected element, with tabs, an enabled switch, a colour swatch, a size spinner, an offset
 * row and cap and join pickers. tabId picks the decoration through decorationLens. Each edit goes
 * through updateDecoration, which writes the changed decoration back into the element via
 * EditFragmentHelper.updateScene. refresh reads the decoration at the keyframe time and pushes it
 * into the views. It runs on tab clicks, on view creation and on every scene-holder change, except
 * while adjusting is true.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.frames.ColorPickerDialog
import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.app.motion.activities.revealPanel
import com.prinovo.app.motion.lens.KeyablePathRoot
import com.prinovo.app.motion.lens.Lens
import com.prinovo.app.motion.scene.KeyableEdgeDecoration
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneHolderState
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.StrokeCap
import com.prinovo.app.motion.scene.StrokeJoin
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.toInt
import com.prinovo.app.motion.scene.userparam.PointType
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.userparam.format
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.motioz.R
import com.prinovo.widget.ValueSpinner
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.reflect.typeOf

/** The decoration keeps one size; a percent spinner writes it as well. */
internal val PercentValueProperty = KeyableEdgeDecoration::size

/** The first border of an element; editing a layer without borders gives it one. */
private object FirstBorderLens : Lens<SceneElement, KeyableEdgeDecoration>(typeOf<KeyableEdgeDecoration>()) {
    override fun get(root: SceneElement) = root.borders.firstOrNull() ?: KeyableEdgeDecoration.NONE
    /**
     * For an element with no borders this gives [value]; for [a, b] it gives [value, b], so only
     * the first border is replaced and the rest keep their order.
     */
    override fun set(root: SceneElement, value: KeyableEdgeDecoration) = root.copy(borders = listOf(value) + root.borders.drop(1))
}

/** The stroke, border and drop-shadow panel of the selected layer, one tab per edge decoration. */
class Track : Fragment() {
    /**
     * Any id other than the border or drop-shadow tab makes decorationLens address the stroke.
     */
    private var tabId = R.id.tab_stroke
    /**
     * Only setAdjusting changes this; while it is true, sceneListener skips refresh, so scene
     * updates do not rewrite the rows.
     */
    private var adjusting = false
    private val binder = ParameterBinder(this)
    private val sizeParameter = UserParameter.Spinner("size", "Size", 0f, 200f, 0f)
    private val offsetParameter = UserParameter.Point("offset", "Offset", Vector2D(0f, 0f), PointType.OFFSET)
    /**
     * Held in a val so that onDestroyView unsubscribes the same instance that onViewCreated
     * subscribed.
     */
    private val sceneListener: (SceneHolderState) -> Unit = { if (!adjusting) refresh() }

    fun currentTabId() = tabId

    /** The decoration the open tab edits. */
    fun decorationLens(): Lens<SceneElement, KeyableEdgeDecoration> = when (tabId) {
        R.id.tab_border -> FirstBorderLens
        // A new root lens is built on every call, so callers always get the lens for the tab open
        // at that moment.
        R.id.tab_drop_shadow -> KeyablePathRoot(SceneElement::class, SceneElement::dropShadow.returnType, SceneElement::dropShadow)
        else -> KeyablePathRoot(SceneElement::class, SceneElement::stroke.returnType, SceneElement::stroke)
    }

    /**
     * Each ARGB channel is scaled to 0..1; for example, red 255 becomes 1.0 and 128 about 0.502.
     * The colour is then written as the decoration's value at the keyframe time.
     */
    fun applyColor(color: Int) = updateDecoration { scene, el, d ->
        val solid = SolidColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f)
        d.copy(color = d.color.copyWithValueForTime(scene, el, EditFragmentHelper.keyframeTime(this), solid))
    }

    /**
     * f receives the decoration the current tab addresses and returns its replacement, which the
     * same lens writes back into the element.
     */
    private fun updateDecoration(f: (com.prinovo.app.motion.scene.Scene, SceneElement, KeyableEdgeDecoration) -> KeyableEdgeDecoration) =
        EditFragmentHelper.updateScene(this) { scene, el -> decorationLens().modify(el) { f(scene, el, it) } }

    /** Leaves the panel; false when it is not showing. */
    fun closePanel(): Boolean {
        // When the fragment is not attached, no transaction is started.
        if (!isAdded) return false
        parentFragmentManager.beginTransaction().remove(this).commit()
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Resolving colorBackground with resolveRefs set to true leaves the theme's colour
            // value in data.
            setBackgroundColor(TypedValue().also { context.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }.data)
        }
        val tabs = LinearLayout(context)
        for ((id, label) in listOf(R.id.tab_stroke to "Stroke", R.id.tab_border to "Border", R.id.tab_drop_shadow to "Shadow")) {
            // Switching tabs changes only tabId; refresh then re-reads every row from the newly
            // addressed decoration.
            tabs.addView(TextView(context).apply { this.id = id; text = label; setOnClickListener { tabId = id; refresh() } })
        }
        root.addView(tabs)
        root.addView(Switch(context).apply {
            id = R.id.decorationEnabled
            // By the time the click listener runs, the switch has already toggled, so isChecked is
            // the new enabled value.
            setOnClickListener { v -> updateDecoration { _, _, d -> d.copy(enabled = (v as Switch).isChecked) } }
        })
        val colorView = ColorView(context, null).apply { id = R.id.colorView }
        colorView.setOnClickListener {
            val dialog = ColorPickerDialog(context, colorView.color)
            dialog.widget.setOnColorChangeListener(ColorChangeListener(this))
            dialog.widget.setPalletteClickListener(ColorPickerLauncher(this))
            dialog.setOnDismissListener(ColorPopupDismissListener(this))
            // The swatch is tied to the dialog's widget before the dialog is shown; the dismiss
            // listener receives this fragment.
            colorView.colorWidget = dialog.widget
            dialog.show(colorView)
        }
        root.addView(colorView)
        val sizeRow = LinearLayout(context)
        val sizeValue = TextView(context).apply { id = R.id.decorationSizeValue }
        // A single holder is shared by the tracking start and stop listeners, so both see the same
        // session object.
        val session = Ref.ObjectRef<dialogs.ProgressDialogs.ActiveAnimation>()
        sizeRow.addView(sizeValue)
        sizeRow.addView(ValueSpinner(context).apply {
            id = R.id.decorationSize
            minValue = 0
            maxValue = 200
            onValueChanged = SpinnerValueListener(1f, sizeParameter, this@Track, ParameterBinder.ParameterRowHolder(sizeRow), sizeValue, binder)
            onTrackingTouchStarted = TrackingStartListener(session, this@Track, sizeParameter, binder, sizeValue, sizeRow, sizeParameter.name)
            onTrackingTouchStopped = TrackingStopListener(session, this@Track)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        root.addView(sizeRow)
        val offsetRow = LinearLayout(context).apply { id = R.id.decorationOffset }
        val x = TextView(context).apply { id = R.id.decorationOffsetX; isActivated = true }
        val y = TextView(context).apply { id = R.id.decorationOffsetY }
        // The offset spinner spans -500 to 500. The X label starts activated, so X is the
        // component edited first.
        val offsetSpinner = ValueSpinner(context).apply { minValue = -500; maxValue = 500; onValueChanged = OffsetSpinnerListener(binder, this@Track, x, y) }
        x.setOnClickListener(XAxisClickListener(binder, this, offsetParameter, x, y, offsetSpinner, Color.RED))
        y.setOnClickListener(YAxisClickListener(binder, this, offsetParameter, x, y, offsetSpinner))
        offsetRow.addView(x)
        offsetRow.addView(y)
        offsetRow.addView(offsetSpinner, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        root.addView(offsetRow)
        root.addView(TextView(context).apply {
            id = R.id.decorationCap
            // The picked index is looked up in values() again, which has the same order as the
            // list shown.
            setOnClickListener { choose(StrokeCap.values().map { it.id }) { i -> updateDecoration { _, _, d -> d.copy(cap = StrokeCap.values()[i]) } } }
        })
        root.addView(TextView(context).apply {
            id = R.id.decorationJoin
            setOnClickListener { choose(StrokeJoin.values().map { it.id }) { i -> updateDecoration { _, _, d -> d.copy(join = StrokeJoin.values()[i]) } } }
        })
        return root
    }

    private fun choose(items: List<String>, pick: (Int) -> Unit) {
        // which is the position of the tapped item in items.
        AlertDialog.Builder(requireContext()).setItems(items.toTypedArray()) { _, which -> pick(which) }.show()
    }

    /** The colour that "More colours" picked (request 100) goes to the open tab's decoration. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If the extra is missing, the colour falls back to 0. Any other request, a failed result
        // or missing data goes to the superclass.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) applyColor(data.getIntExtra("COLOR", 0))
        else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no scene holder, no listener is registered, but the panel is still refreshed once.
        EditFragmentHelper.getSceneHolder(this)?.subscribe(sceneListener)
        refresh()
        revealPanel(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EditFragmentHelper.getSceneHolder(this)?.unsubscribe(sceneListener)
    }

    /** Shows the open tab's decoration of the selected layer. */
    fun refresh() {
        // Before the view exists, or after it is destroyed, there is nothing to update.
        val root = view ?: return
        // With no selected element, the rows show the NONE decoration.
        val d = binder.currentDecoration() ?: KeyableEdgeDecoration.NONE
        val time = EditFragmentHelper.keyframeTime(this)
        for (id in listOf(R.id.tab_stroke, R.id.tab_border, R.id.tab_drop_shadow)) root.findViewById<View>(id).isActivated = id == tabId
        root.findViewById<Switch>(R.id.decorationEnabled).isChecked = d.enabled
        root.findViewById<ColorView>(R.id.colorView).color = d.color.valueAtTime(time).toInt()
        val size = d.size.valueAtTime(time)
        root.findViewById<TextView>(R.id.decorationSizeValue).text = format(sizeParameter.sliderType, size)
        // The spinner holds a whole number; for example, a size of 12.5 is shown as 13.
        root.findViewById<ValueSpinner>(R.id.decorationSize).value = size.roundToInt()
        val offset = d.offset.valueAtTime(time)
        root.findViewById<TextView>(R.id.decorationOffsetX).text = offset.x.roundToInt().toString()
        root.findViewById<TextView>(R.id.decorationOffsetY).text = offset.y.roundToInt().toString()
        // The stroke has no offset row, while cap and join are shown only on the stroke tab.
        root.findViewById<View>(R.id.decorationOffset).visibility = if (tabId == R.id.tab_stroke) View.GONE else View.VISIBLE
        val strokeOnly = if (tabId == R.id.tab_stroke) View.VISIBLE else View.GONE
        root.findViewById<TextView>(R.id.decorationCap).apply { text = d.cap.id; visibility = strokeOnly }
        root.findViewById<TextView>(R.id.decorationJoin).apply { text = d.join.id; visibility = strokeOnly }
    }

    companion object {
        /** While the spinner is dragged the panel keeps its rows as they are. */
        fun setAdjusting(track: Track, adjusting: Boolean) {
            track.adjusting = adjusting
        }
    }

    /**
     * Reads go through the Track, so the decoration follows the tab open at the time of each call.
     */
    class ParameterBinder(private val track: Track) {
        fun decorationLens() = track.decorationLens()
        /**
         * This is null when no element is selected.
         */
        fun currentDecoration() = EditFragmentHelper.selectedElement(track)?.let { decorationLens().get(it) }

        class ParameterRowHolder(val itemView: View) {
            companion object {
                fun updateSliderState(track: Track, parameter: UserParameter, holder: ParameterRowHolder, valueView: TextView, value: Float) {
                    // The parameter must be a Spinner or the cast throws. track and holder are not
                    // used.
                    valueView.text = format((parameter as UserParameter.Spinner).sliderType, value)
                }

                fun selectParameter(track: Track, parameter: UserParameter, binder: ParameterBinder, valueView: TextView, itemView: View, parameterId: String) {
                    // Only the row view is activated; the other arguments are not read.
                    itemView.isActivated = true
                }
            }
        }
    }
}
