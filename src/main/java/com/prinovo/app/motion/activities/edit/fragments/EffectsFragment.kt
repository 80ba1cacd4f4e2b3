/*
 * Lists the visual effects of the layer selected in the editor and opens a settings panel for one
 * of them over that list. The fragment subscribes to the scene holder while its view exists and
 * rebuilds the rows on every scene change, unless beginEdit has held notifications; endEdit lifts
 * the hold and refreshes once. Edits are functions of (Scene, SceneElement) passed to
 * EditFragmentHelper.updateSelectedElement. The panel's EffectSettingsAdapter reads and writes
 * parameter values at the keyframe time through lenses keyed by the effect's instanceId. A colour
 * picked in the full-screen picker comes back through onActivityResult with request code 100 and
 * is applied to the adapter and parameter saved in pendingColor.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.billing.EffectIdSets
import app.account.billing.toBenefitFlags
import app.effects.ui.RecommendedEffectAdapter
import app.effects.ui.SearchResultAdapter
import app.frames.ColorPickerDialog
import app.localization.localize
import app.motion.ui.SceneEditCommitter
import com.facebook.drawee.backends.pipeline.Fresco
import com.prinovo.account.LicenseBenefit
import com.prinovo.account.LicenseManager
import com.prinovo.app.motion.activities.PurchaseActivity
import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.app.motion.activities.revealPanel
import com.prinovo.app.motion.lens.KeyablePathRoot
import com.prinovo.app.motion.lens.Lens
import com.prinovo.app.motion.lens.MapEntryLens
import com.prinovo.app.motion.lens.PropertyLens
import com.prinovo.app.motion.scene.Quaternion
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneHolderState
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.toInt
import com.prinovo.app.motion.scene.visualEffectsInOrder
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.userparam.defaultKeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.format
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import com.prinovo.app.motion.scene.visualeffect.VisualEffect
import com.prinovo.app.motion.scene.visualeffect.visualEffectById
import com.prinovo.app.motion.scene.visualeffect.visualEffects
import com.prinovo.motioz.R
import com.prinovo.widget.ValueSpinner
import dialogs.ProgressDialogs
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.reflect.typeOf

/**
 * The effects of the selected layer, in order. A row's settings button opens the effect's panel:
 * its parameters and its actions (duplicate, delete, copy, paste settings, reset, details). The
 * catalogue adds an effect; one that needs the membership stays locked without it.
 */
class EffectsFragment : Fragment() {
    /** True while an edit is under way: scene changes then leave the panel as it is. */
    var isNotifyDisabled = false
    /**
     * Stored as a single function object, so unsubscribe receives the same reference that
     * subscribe did.
     */
    private val sceneListener: (SceneHolderState) -> Unit = { if (!isNotifyDisabled) refresh() }
    /** The open effect panel and its parameter list. */
    private var openPanel: Pair<ConstraintLayout, EffectSettingsAdapter>? = null
    /** The colour parameter the full-screen picker was opened for. */
    private var pendingColor: Pair<EffectSettingsAdapter, UserParameter>? = null

    /**
     * Null when no layer is selected; refresh, showCatalogue and onEffectSettingsClick all handle
     * that case.
     */
    fun selectedElement() = EditFragmentHelper.selectedElement(this)
    /**
     * f receives the scene and the currently selected element and returns the element that
     * replaces it.
     */
    fun updateSelectedElement(f: (Scene, SceneElement) -> SceneElement) = EditFragmentHelper.updateSelectedElement(this, f)

    /** Holds the panel as it is until [endEdit], so an edit of several steps redraws it once. */
    fun beginEdit() {
        isNotifyDisabled = true
    }

    /**
     * Pairs with beginEdit. refresh runs even if nothing changed, so the list and panel catch up
     * with every change missed while notifications were held.
     */
    fun endEdit() {
        isNotifyDisabled = false
        refresh()
    }

    /**
     * The whole view is built in code. The ids set here are the ones that refresh, toggleCatalogue
     * and showCatalogue look up later.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // Fresco is initialised only if it has not been already, so creating the view again does
        // not initialise it twice.
        if (!Fresco.hasBeenInitialized()) Fresco.initialize(context)
        val catalogue = RecyclerView(context).apply {
            id = R.id.effectCatalogue
            layoutManager = LinearLayoutManager(context)
            visibility = View.GONE
        }
        val search = EditText(context).apply {
            id = R.id.effectSearch
            setHint(R.string.effect_search_hint)
            visibility = View.GONE
            // Every text change rebuilds the catalogue adapter from the full query text. Clearing
            // the field brings back the recommended list.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) = showCatalogue(s.toString())
            })
        }
        val buttons = LinearLayout(context).apply {
            addView(Button(context).apply {
                id = R.id.addEffectButton
                setText(R.string.add_effect)
                setOnClickListener { toggleCatalogue() }
            })
            addView(Button(context).apply {
                id = R.id.effectPaste
                setText(R.string.effect_paste)
                setOnClickListener {
                    val copied = SceneEditCommitter.copiedEffects
                    // An empty clipboard does nothing. Otherwise PasteEffectsAction appends copies
                    // with fresh instance ids after the layer's existing effects.
                    if (copied.isNotEmpty()) updateSelectedElement(PasteEffectsAction(copied))
                }
            })
        }
        // The root is a FrameLayout so onEffectSettingsClick, which casts view to FrameLayout, can
        // lay the effect panel over the list.
        return FrameLayout(context).apply {
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(buttons)
                addView(LinearLayout(context).apply { id = R.id.effectsPanelList; orientation = LinearLayout.VERTICAL })
                addView(search)
                addView(catalogue)
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Subscription is tied to the view's lifetime and undone in onDestroyView. With no scene
        // holder nothing is subscribed, but one refresh still runs.
        EditFragmentHelper.getSceneHolder(this)?.subscribe(sceneListener)
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EditFragmentHelper.getSceneHolder(this)?.unsubscribe(sceneListener)
    }

    /** One row per effect of the selected layer; the open panel follows its effect or closes. */
    fun refresh() {
        // Returns without effect before the view exists or after it is destroyed.
        val root = view ?: return
        val list = root.findViewById<LinearLayout>(R.id.effectsPanelList)
        val el = selectedElement()
        // With no selection the whole fragment view is hidden and the list is left empty.
        root.visibility = if (el == null) View.GONE else View.VISIBLE
        // Rows are rebuilt from scratch on every refresh; no row view is reused.
        list.removeAllViews()
        // The index counts every effect, including ones skipped below. position therefore stays
        // the index into visualEffectsInOrder, which onEffectSettingsClick relies on.
        el?.visualEffectsInOrder.orEmpty().forEachIndexed { position, ref ->
            val effect = visualEffectById(ref.id) ?: return@forEachIndexed
            list.addView(LinearLayout(list.context).apply {
                // Each row is tagged with the effect's instanceId, not its effect id, so two
                // instances of the same effect stay distinguishable.
                tag = ref.instanceId
                addView(TextView(context).apply { id = R.id.effectName; text = effect.localizedStrings.localize(context, effect.name) })
                addView(Button(context).apply {
                    id = R.id.effectSettingsButton
                    setText(R.string.effect_details)
                    setOnClickListener { v -> EffectSettingsClickReference(this@EffectsFragment).invoke(v, position, effect.id) }
                })
            })
        }
        // The open panel survives only while its instanceId is still a key of the element's
        // effects. If the effect is gone, or nothing is selected, the panel is removed at once,
        // without the close animation.
        openPanel?.let { (layout, adapter) ->
            if (el?.visualEffects?.containsKey(adapter.instanceId) == true) {
                // Rebinds every parameter row, so each value is re-read at the current keyframe
                // time.
                adapter.notifyDataSetChanged()
            } else {
                (layout.parent as? ViewGroup)?.removeView(layout)
                openPanel = null
            }
        }
    }

    /** Shows the catalogue and its search, or hides them when they show. */
    fun toggleCatalogue() {
        val root = view ?: return
        val catalogue = root.findViewById<View>(R.id.effectCatalogue)
        val search = root.findViewById<EditText>(R.id.effectSearch)
        // Visibility of the catalogue decides the toggle direction, and the search field always
        // takes the same visibility.
        val show = catalogue.visibility != View.VISIBLE
        catalogue.visibility = if (show) View.VISIBLE else View.GONE
        search.visibility = catalogue.visibility
        // Hiding returns early, so the catalogue adapter is rebuilt only when the catalogue is
        // shown.
        if (!show) return
        showCatalogue(search.text.toString())
        revealPanel(search)
    }

    /** The catalogue, the effects that suit the selected layer first; with [query], the effects it finds. */
    fun showCatalogue(query: String) {
        val catalogue = view?.findViewById<RecyclerView>(R.id.effectCatalogue) ?: return
        // Holds the selected element's type ordinal, or is an empty set when nothing is selected.
        val types = listOfNotNull(selectedElement()?.type?.ordinal).toSet()
        // Internal and deprecated effects are never offered.
        val effects = visualEffects.filter { !it.internal && !it.deprecated }.sortedWith(VisualEffectAffinityComparator(types))
        catalogue.adapter = if (query.isEmpty()) {
            RecommendedEffectAdapter(effects, ::onCatalogueItemClick)
        } else {
            // Matching ignores case and checks both the localized name and the localized
            // description. For example, query "BL" matches a name containing "bl".
            val found = effects.filter {
                it.localizedStrings.localize(catalogue.context, it.name).contains(query, true) ||
                    it.localizedStrings.localize(catalogue.context, it.desc).contains(query, true)
            }
            SearchResultAdapter(found, query, ::onCatalogueItemClick)
        }
    }

    /**
     * A pick in the catalogue: a member effect without the membership opens the purchase screen and
     * is not added; any other is added to the layer with its default values.
     */
    fun onCatalogueItemClick(list: List<VisualEffect>, position: Int, source: String) {
        // position indexes the list the adapter passes in; source is not used here.
        val effect = list[position]
        // An effect is locked only if its id is in the member set and the user lacks
        // MemberEffects. A non-member effect is always added, as is a member effect once the
        // benefit is held.
        if (effect.id in EffectIdSets.memberEffectIds() && LicenseBenefit.MemberEffects !in LicenseManager.licenseBenefits) {
            // The purchase screen is asked to offer only MemberEffects, without a "no thanks"
            // option.
            startActivity(Intent(activity, PurchaseActivity::class.java)
                .putExtra("benefits", listOf(LicenseBenefit.MemberEffects).toBenefitFlags())
                .putExtra("showNoThanks", false))
            return
        }
        updateSelectedElement(AddEffectToElementAction(effect, null))
    }

    /** Opens the panel of the effect at [position] over the list, growing from the row [v]. */
    fun onEffectSettingsClick(v: View, position: Int, effectId: String) {
        // Returns silently when the view is missing, nothing is selected, the effect id is
        // unknown, or position is past the end of visualEffectsInOrder.
        val root = view as? FrameLayout ?: return
        val el = selectedElement() ?: return
        val effect = visualEffectById(effectId) ?: return
        // The adapter and the delete and reset actions key on ref.instanceId, so they follow this
        // instance rather than the first effect with the same id.
        val ref = el.visualEffectsInOrder.getOrNull(position) ?: return
        // Only one panel is open at a time. An older one is removed at once, without animation.
        openPanel?.let { (old, _) -> root.removeView(old) }
        val context = root.context
        // rect is the row's drawing rect in root coordinates, and rect1 is the root's full bounds.
        // Opening and closing animate between the two.
        val rect = Rect().also { v.getDrawingRect(it); root.offsetDescendantRectToMyCoords(v, it) }
        val rect1 = Rect(0, 0, root.width, root.height)
        val adapter = EffectSettingsAdapter(this, effect, ref.instanceId)
        val layout = ConstraintLayout(context).apply {
            id = R.id.effectPanel
            setBackgroundColor(context.getColor(R.color.S9))
        }
        // Local helper that builds each action button with its id, label and click handler.
        fun action(id: Int, label: Int, run: () -> Unit) = Button(context).apply {
            this.id = id
            setText(label)
            setOnClickListener { run() }
        }
        val actions = LinearLayout(context).apply {
            addView(action(R.id.effectDuplicate, R.string.effect_duplicate, DuplicateEffectTask(this@EffectsFragment, position, layout, rect, rect1, v)))
            // The hold keeps the scene change from refreshing between replacing the element and
            // starting the close animation. endEdit then refreshes once.
            addView(action(R.id.effectDelete, R.string.effect_delete) {
                beginEdit()
                updateSelectedElement(DeleteEffectSceneAction(ref.instanceId))
                animatePanelClose(layout, rect, rect1, v)
                endEdit()
            })
            addView(action(R.id.effectCopy, R.string.effect_copy, CopyEffectTask(this@EffectsFragment, position)))
            addView(action(R.id.effectPasteSettings, R.string.effect_paste_settings) {
                // Pastes settings only when the clipboard holds exactly one effect with this
                // panel's effect id. In every other case the button does nothing.
                SceneEditCommitter.copiedEffects.singleOrNull()?.takeIf { it.id == effectId }
                    ?.let { PasteEffectSettingsTask(this@EffectsFragment, position, it)() }
            })
            addView(action(R.id.effectReset, R.string.effect_reset, ResetEffectDefaultsTask(this@EffectsFragment, ref.instanceId, position, effect)))
            addView(action(R.id.effectDetails, R.string.effect_details, ShowEffectDetailAction(this@EffectsFragment, el, position)))
        }
        layout.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = effect.localizedStrings.localize(context, effect.name) })
            addView(actions)
            addView(RecyclerView(context).apply {
                id = R.id.effectParamList
                layoutManager = LinearLayoutManager(context)
                this.adapter = adapter
            })
        }, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        layout.setOnClickListener(EffectLayoutClickListener(layout, rect, rect1, v, this))
        root.addView(layout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Recorded so refresh can keep or drop the panel and animatePanelClose can tell whether it
        // is still current.
        openPanel = layout to adapter
        revealPanel(layout)
        v.isActivated = true
        // Grows from the row to the whole panel.
        layout.pivotX = 0f
        layout.pivotY = 0f
        // For example, a row 1080×120 at top 300 inside a 1080×1920 root gives scaleX 1, scaleY
        // 0.0625 and translationY 300, which then animate to 1, 1 and 0. coerceAtLeast(1) keeps a
        // root that is not yet laid out from dividing by zero.
        layout.scaleX = rect.width() / rect1.width().coerceAtLeast(1).toFloat()
        layout.scaleY = rect.height() / rect1.height().coerceAtLeast(1).toFloat()
        layout.translationX = (rect.left - rect1.left).toFloat()
        layout.translationY = (rect.top - rect1.top).toFloat()
        layout.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(PANEL_ANIMATION_MS).start()
    }

    /** Shrinks the panel [layout] from [rect1] back to the row's [rect] and then removes it. */
    fun animatePanelClose(layout: ConstraintLayout, rect: Rect, rect1: Rect, v: View) {
        // The exact reverse of the opening transform, so the panel shrinks back onto the row it
        // came from.
        layout.pivotX = 0f
        layout.pivotY = 0f
        layout.animate()
            .scaleX(rect.width() / rect1.width().coerceAtLeast(1).toFloat())
            .scaleY(rect.height() / rect1.height().coerceAtLeast(1).toFloat())
            .translationX((rect.left - rect1.left).toFloat())
            .translationY((rect.top - rect1.top).toFloat())
            .setDuration(PANEL_ANIMATION_MS)
            .withEndAction {
                (layout.parent as? ViewGroup)?.removeView(layout)
                // Clears openPanel only if it still points to this layout, so a panel opened
                // during the animation stays recorded.
                if (openPanel?.first === layout) openPanel = null
                v.isActivated = false
            }
            .start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val pending = pendingColor
        // All four conditions are needed; any other result goes to super. pendingColor is cleared
        // before use, so a repeated result is not applied twice. A missing COLOR extra reads as 0.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null && pending != null) {
            pendingColor = null
            pending.first.setColor(pending.second, data.getIntExtra("COLOR", 0))
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        /**
         * Shared by the open and close animations, so both take the same time.
         */
        private const val PANEL_ANIMATION_MS = 200L

        /**
         * Static forwarders that let code holding only a fragment reference open or close a panel.
         */
        fun showEffectPanelAtStatic(fragment: EffectsFragment, v: View, position: Int, effectId: String) =
            fragment.onEffectSettingsClick(v, position, effectId)

        fun animatePanelCloseStatic(layout: ConstraintLayout, rect: Rect, rect1: Rect, v: View, fragment: EffectsFragment) =
            fragment.animatePanelClose(layout, rect, rect1, v)
    }

    /** The parameters of one effect of the selected layer, one row each, with their values at the playhead. */
    class EffectSettingsAdapter(val fragment: EffectsFragment, val effect: VisualEffect, val instanceId: Long) :
        RecyclerView.Adapter<EffectSettingsAdapter.EffectSettingViewHolder>() {
        /**
         * Selects the effect by instanceId in SceneElement.visualEffects. The adapter therefore
         * keeps editing the same instance when the effect order changes.
         */
        val effectLens: Lens<SceneElement, KeyableVisualEffectRef> = MapEntryLens<SceneElement, Long, KeyableVisualEffectRef>(SceneElement::class,
                typeOf<KeyableVisualEffectRef>(), KeyablePathRoot(SceneElement::class, SceneElement::visualEffects.returnType, SceneElement::visualEffects), instanceId)
        /** The orientation an orientation parameter is turned from, while it is turned. */
        private var orientation: Quaternion? = null

        /**
         * Once set, valueText shows this orientation in place of the stored one. Nothing in this
         * adapter clears it.
         */
        fun setOrientation(value: Quaternion) {
            orientation = value
        }

        /**
         * Entry lens for parameter.name inside the effect's parameters map. It carries a default:
         * the parameter's own default, else KeyableUserParameterValue.DEFAULT.
         */
        fun parameterLens(parameter: UserParameter): Lens<SceneElement, KeyableUserParameterValue> =
            MapEntryLens<SceneElement, String, KeyableUserParameterValue>(SceneElement::class, typeOf<KeyableUserParameterValue>(),
                    PropertyLens(SceneElement::class, KeyableVisualEffectRef::parameters.returnType, effectLens, KeyableVisualEffectRef::parameters),
                    parameter.name, parameter.defaultKeyableUserParameterValue ?: KeyableUserParameterValue.DEFAULT)

        /** The value of [parameter] at the playhead. */
        fun valueOf(parameter: UserParameter) = (fragment.selectedElement()?.let { effectLens.getOrNull(it) }?.parameters?.get(parameter.name)
            ?: parameter.defaultKeyableUserParameterValue ?: KeyableUserParameterValue.DEFAULT).valueAtTime(EditFragmentHelper.keyframeTime(fragment))

        /**
         * Worked examples: Point (12.4, 7.6) gives "12, 8", and HueDisc x 0.5, y 0.25 gives "180°
         * 25%". A Selector value matching no choice, and any other kind, gives "".
         */
        fun valueText(parameter: UserParameter, context: android.content.Context): String {
            val value = valueOf(parameter)
            return when (parameter) {
                is UserParameter.Slider -> format(parameter.sliderType, value.floatValue)
                is UserParameter.Spinner -> format(parameter.sliderType, value.floatValue)
                is UserParameter.Selector -> parameter.choices.firstOrNull { it.value == value.intValue }
                    ?.let { effect.localizedStrings.localize(context, it.label) } ?: ""
                is UserParameter.Point -> "${value.vec2DValue.x.roundToInt()}, ${value.vec2DValue.y.roundToInt()}"
                is UserParameter.HueDisc -> "${(value.vec3DValue.x * 360).roundToInt()}\u00b0 ${(value.vec3DValue.y * 100).roundToInt()}%"
                is UserParameter.Orientation -> (orientation ?: value.orientationValue).let {
                    "${it.pitch.roundToInt()}\u00b0 ${it.yaw.roundToInt()}\u00b0 ${it.roll.roundToInt()}\u00b0"
                }
                else -> ""
            }
        }

        /** Marks the effect locally applied and writes what [f] makes of [parameter]'s value. */
        fun applyParameter(parameter: UserParameter, f: (Scene, SceneElement, KeyableUserParameterValue) -> KeyableUserParameterValue) {
            // Two steps on one element: locallyApplied is set to true, then the parameter is
            // modified. f receives el from before the flag was set.
            EditFragmentHelper.updateSelectedElement(fragment) { scene, el ->
                val applied = PropertyLens(SceneElement::class, LocallyAppliedProperty.returnType, effectLens, LocallyAppliedProperty).set(el, true)
                parameterLens(parameter).modify(applied) { f(scene, el, it) }
            }
        }

        /**
         * The new float is produced by FloatValueCopier from the current floatValue; all other
         * fields of the value are kept.
         */
        fun setFloat(parameter: UserParameter, value: Float) = applyParameter(parameter) { scene, el, v ->
            v.copy(floatValue = FloatValueCopier(scene, el, fragment, value)(v.floatValue))
        }

        /**
         * Each ARGB channel is divided by 255. For example, 0x80FF0000 becomes SolidColor(1, 0, 0,
         * about 0.502), written at the keyframe time.
         */
        fun setColor(parameter: UserParameter, color: Int) = applyParameter(parameter) { scene, el, v ->
            v.copy(colorValue = v.colorValue.copyWithValueForTime(scene, el, EditFragmentHelper.keyframeTime(fragment), SolidColor(
                    Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f)))
        }

        /**
         * One row per parameter of the effect definition, whether or not the element stores a
         * value for it.
         */
        override fun getItemCount() = effect.parameters.size

        /**
         * A new row holds only the label and value views, at child indexes 0 and 1.
         * onBindViewHolder relies on that order when it strips extra controls.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EffectSettingViewHolder {
            val row = LinearLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(TextView(parent.context).apply { id = R.id.parameterLabel })
                addView(TextView(parent.context).apply { id = R.id.paramValue })
            }
            return EffectSettingViewHolder(row)
        }

        override fun onBindViewHolder(holder: EffectSettingViewHolder, position: Int) {
            val parameter = effect.parameters[position]
            val row = holder.itemView as LinearLayout
            val context = row.context
            // Removes the control added by an earlier bind, so a recycled row shows only this
            // parameter's control.
            while (row.childCount > 2) row.removeViewAt(2)
            val label = effect.localizedStrings.localize(context, parameter.label)
            val valueView = row.findViewById<TextView>(R.id.paramValue)
            // Clears any selector listener left from an earlier bind. Only the Selector branch
            // below sets one again.
            valueView.setOnClickListener(null)
            valueView.isClickable = false
            EffectSettingViewHolder.refreshRow(fragment, parameter, this, valueView, row, holder, label)
            row.setOnClickListener(EffectParamClickListener(fragment, parameter, this, valueView, row, holder, label))
            val value = valueOf(parameter)
            // Shared by the start and stop touch callbacks of this row's spinner.
            val animation = Ref.ObjectRef<ProgressDialogs.ActiveAnimation?>()
            when (parameter) {
                is UserParameter.Slider, is UserParameter.Spinner -> {
                    val (min, max) = if (parameter is UserParameter.Slider) parameter.minValue to parameter.maxValue
                        else (parameter as UserParameter.Spinner).minValue to parameter.maxValue
                    // The spinner counts in hundredths of the value.
                    row.addView(ValueSpinner(context).apply {
                        // For example, min 0, max 1 and value 0.255 give a spinner range of 0 to
                        // 100 at 26. A change to 26 writes 0.26 back.
                        minValue = (min * 100).roundToInt()
                        maxValue = (max * 100).roundToInt()
                        this.value = (value.floatValue * 100).roundToInt()
                        onTrackingTouchStarted = EditModeStartAction(animation, fragment, parameter, this@EffectSettingsAdapter, valueView, row, holder, label)
                        onTrackingTouchStopped = PostEditEndAction(this, animation, fragment)
                        // Each change writes the value immediately and redraws the row's value
                        // text.
                        onValueChanged = { v ->
                            setFloat(parameter, v / 100f)
                            valueView.text = valueText(parameter, context)
                        }
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
                is UserParameter.Switch -> row.addView(Switch(context).apply {
                    id = R.id.valueSwitch
                    isChecked = value.boolValue
                    // Writes the switch state as it stands when clicked.
                    setOnClickListener { applyParameter(parameter) { _, _, v -> v.copy(boolValue = isChecked) } }
                })
                is UserParameter.Selector -> valueView.setOnClickListener(ChoiceMenuClickListener(fragment, parameter, this, holder))
                is UserParameter.Color -> row.addView(ColorView(context, null).apply {
                    id = R.id.colorView
                    // The dialog starts from this view's colour, taken from the stored colour
                    // value.
                    color = value.colorValue.toInt()
                    setOnClickListener { v ->
                        val dialog = ColorPickerDialog(context, color)
                        dialog.colorPicker.setOnColorChangeListener(ColorPickedListener(v, fragment, this@EffectSettingsAdapter, parameter))
                        dialog.colorPicker.setPalletteClickListener(EffectColorPickerLauncher(fragment, dialog, this@EffectSettingsAdapter, parameter))
                        dialog.colorPicker.setSpoidEventListener(SpoidTouchHandler(fragment))
                        dialog.colorPicker.setSceneHolder(EditFragmentHelper.getSceneHolder(fragment))
                        colorWidget = dialog.colorPicker
                        // Saved before the dialog opens, so a full-screen pick that returns with
                        // request code 100 is applied to this adapter and parameter.
                        fragment.pendingColor = this@EffectSettingsAdapter to parameter
                        dialog.setOnDismissListener(ColorWidgetDismissListener(holder))
                        dialog.show(v)
                    }
                })
                is UserParameter.Orientation -> row.addView(ValueSpinner(context).apply {
                    // Turns the orientation about its roll axis, in degrees.
                    minValue = -180
                    // Spinner range in degrees of roll, starting from the stored roll rounded to a
                    // whole degree.
                    maxValue = 180
                    this.value = value.orientationValue.roll.roundToInt()
                    onTrackingTouchStarted = QuaternionKeyframeAction(fragment, this@EffectSettingsAdapter, parameter, animation, valueView, row, holder, label)
                    onTrackingTouchStopped = PostEditEndAction(this, animation, fragment)
                    // from is the orientation held since touch start, or the stored value. Pitch
                    // and yaw are kept and roll becomes v. The result is also saved by
                    // setOrientation, so the next change and valueText start from it.
                    onValueChanged = { v ->
                        val from = this@EffectSettingsAdapter.orientation ?: value.orientationValue
                        applyParameter(parameter) { scene, el, old ->
                            old.copy(orientationValue = old.orientationValue.copyWithValueForTime(scene, el, EditFragmentHelper.keyframeTime(fragment),
                                Quaternion.fromEulerAngles(from.pitch, from.yaw, v.toFloat())))
                        }
                        setOrientation(Quaternion.fromEulerAngles(from.pitch, from.yaw, v.toFloat()))
                        valueView.text = valueText(parameter, context)
                    }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                else -> {}
            }
        }

        /** One parameter's row: its label, its value and the control of its kind. */
        class EffectSettingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Returns itemView; refreshRow looks the label view up through it.
             */
            val containerView: View get() = itemView

            companion object {
                /** Makes [itemView] the row being edited, the only activated row of its list, and shows its value. */
                fun startEditing(fragment: EffectsFragment, parameter: UserParameter, section: EffectSettingsAdapter, valueView: TextView, itemView: View, holder: EffectSettingViewHolder, text: String) {
                    (itemView.parent as? ViewGroup)?.let { list -> for (i in 0 until list.childCount) list.getChildAt(i).isActivated = false }
                    // Every sibling row was deactivated first, so this is the only activated row
                    // in its parent.
                    itemView.isActivated = true
                    refreshRow(fragment, parameter, section, valueView, itemView, holder, text)
                }

                /** Shows the label [resName] and the parameter's value in the row. */
                fun refreshRow(fragment: EffectsFragment, parameter: UserParameter, adapter: EffectSettingsAdapter, errorView: TextView, view: View, holder: EffectSettingViewHolder, resName: String) {
                    // errorView is the view that receives the value text here.
                    holder.containerView.findViewById<TextView>(R.id.parameterLabel).text = resName
                    errorView.text = adapter.valueText(parameter, view.context)
                }
            }
        }
    }
}

/**
 * Top-level aliases let other files in this package name the nested adapter and view holder
 * without qualifying them by EffectsFragment.
 */
typealias EffectSettingsAdapter = EffectsFragment.EffectSettingsAdapter
typealias EffectSettingViewHolder = EffectsFragment.EffectSettingsAdapter.EffectSettingViewHolder
