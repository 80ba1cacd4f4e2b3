/*
 * Shows the easing curve of the keyframe at the playhead for the selected scene element, and
 * copies or pastes curves through the system clipboard. When the view is created, it wires the
 * menu button, applies the saved overshoot preference to the curve view and loads the current
 * curve. The menu handler gets the clipboard curve read at the moment the menu opens, so both
 * paste actions use that snapshot. A paste rewrites the element's keyables through property
 * accessors, hands the new element to the activity's scene holder, then reloads the curve view.
 * Small nested function objects do the steps: reading a keyable, finding the keyframe near a time,
 * testing easing kinds and applying an easing.
 */
package app.motion.ui

import android.content.ClipData
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.core.ProjectFiles
import app.features.SharedState
import com.prinovo.account.LicenseBenefit
import com.prinovo.account.LicenseManager
import com.prinovo.app.motion.activities.EditActivity
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.activities.revealPanel
import com.prinovo.app.motion.easing.CubicBezierEasing
import com.prinovo.app.motion.easing.CyclicEasing
import com.prinovo.app.motion.easing.Easing
import com.prinovo.app.motion.easing.ElasticEasing
import com.prinovo.app.motion.easing.ElasticStepEasing
import com.prinovo.app.motion.easing.LinearEasing
import com.prinovo.app.motion.easing.RandomEasing
import com.prinovo.app.motion.easing.StepEasing
import com.prinovo.app.motion.easing.easingFromSerializedString
import com.prinovo.app.motion.easing.unwrapLocal
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.Keyframe
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.closestSurroundingTime
import com.prinovo.app.motion.scene.copyWithEasingToAllKeyframe
import com.prinovo.app.motion.scene.serializer.MalformedSceneException
import com.prinovo.motioz.R
import com.prinovo.widget.ActionPopup
import com.prinovo.widget.EasingCurveView
import com.prinovo.app.motion.lens.Lens as PropertyAccessor
import java.util.Locale

class EasingEditorFragment : Fragment() {
    /**
     * This is looked up on every access, so it is null before the view exists or after it is gone;
     * callers use safe calls and then do nothing.
     */
    private val curveView get() = view?.findViewById<EasingCurveView>(R.id.easingCurveView)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_easing_editor, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.easingMenuButton).setOnClickListener { showMenu(it) }
        // The overshoot setting goes on first, then the curve is loaded; if there is no edit
        // activity or selected element, the view keeps its previous curve.
        setOvershoot(AppPreferences.easingOvershoot)
        updateEditor(false)
        revealPanel(view)
    }

    /** The keyable properties of the selected layer whose curves this edits. */
    private fun properties() = (activity as? EditActivity)?.editingProperties().orEmpty()

    private fun showMenu(anchor: View) {
        val menu = ActionPopup(requireContext())
        menu.addItem(R.string.copy_curve, R.id.action_copy_curve)
        menu.addItem(R.string.copy_premium_curve, R.id.action_copy_premium_curve)
        menu.addItem(R.string.paste_curve, R.id.action_paste_curve)
        menu.addItem(R.string.paste_curve_to_all_keyframe, R.id.action_paste_curve_to_all_keyframe)
        // The clipboard is read here, once each time the menu opens; if it holds no readable
        // curve, the handler gets null and both paste items do nothing.
        menu.setOnItemSelectedListener(EasingMenuActionHandler(this, clipboardEasing()))
        menu.show(anchor)
    }

    /** The curve on the clipboard: four bezier numbers as copied here, or an easing's own form; null for anything else. */
    fun clipboardEasing(): Easing? {
        // Only the first item of the primary clip is used; a missing clipboard manager, an empty
        // clip or a clip without text returns null.
        val text = ProjectFiles.getClipboardManager(requireContext())?.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.text?.toString() ?: return null
        // Splitting on single spaces leaves empty pieces where spaces repeat, which NonBlankFilter
        // drops; FloatParser yields null for a piece that is not a number. Example: "0.42  0 0.58
        // 1" splits into "0.42", "", "0", "0.58", "1", keeps four pieces and becomes
        // CubicBezierEasing(0.42, 0, 0.58, 1).
        val numbers = text.split(' ').filter(NonBlankFilter).map(FloatParser)
        // Any other count, such as "0.4 0 1", or any unparsable piece falls through to the
        // serialized form.
        if (numbers.size == 4 && numbers.all { it != null })
            return CubicBezierEasing(numbers[0]!!, numbers[1]!!, numbers[2]!!, numbers[3]!!)
        return try {
            // Only MalformedSceneException is turned into null; other exceptions propagate to the
            // caller.
            easingFromSerializedString(text, false)
        } catch (e: MalformedSceneException) {
            null
        }
    }

    /** Gives the keyframe at the playhead of each keyed property the curve [easing]. */
    @Suppress("UNCHECKED_CAST")
    fun pasteCurve(easing: Easing) {
        val activity = activity as? EditActivity ?: return
        // This is a var because each property.set returns a new element, and the next property
        // must be read from the updated one.
        var element = EditFragmentHelper.selectedElement(activity) ?: return
        val time = EditFragmentHelper.elementFractionalTime(this)
        for (property in properties()) {
            // The unchecked casts let a keyframe of any value type be copied and put back into its
            // own keyable.
            val keyable = ElementKeyableSelector(element)(property) as Keyable<Any?>
            // A property with no keyframe found at this time is skipped.
            val keyframe = ClosestKeyframeAtTime(time)(keyable) as Keyframe<Any?>? ?: continue
            // Unkeyed properties, and keyframes whose easing already equals the pasted one, are
            // left untouched.
            if (!keyable.keyed || !EasingChangedPredicate(keyframe)(easing)) continue
            // indexOf replaces the first keyframe equal to the found one, and the rest of the list
            // keeps its order; the keyed flag and animators are carried over unchanged.
            val keyframes = keyable.keyframes.toMutableList().apply { set(indexOf(keyframe), keyframe.copy(easing = easing)) }
            element = property.set(element, keyable.copyWith(keyframes, keyable.keyed, keyable.animators))
        }
        // The holder is updated once, after all properties, even when no keyframe changed.
        activity.sceneHolder.update(element)
        updateEditor(false)
    }

    /** Gives every keyframe of the selected layer's properties the curve [easing]. */
    fun pasteCurveToAllKeyframes(easing: Easing) {
        val activity = activity as? EditActivity ?: return
        var element = EditFragmentHelper.selectedElement(activity) ?: return
        for (property in properties()) {
            // Unlike pasteCurve, this skips no unkeyed properties and does no equality check;
            // every property goes through copyWithEasingToAllKeyframe.
            element = property.set(element, EasingApplier(easing)(ElementKeyableSelector(element)(property)))
        }
        activity.sceneHolder.update(element)
        updateEditor(false)
    }

    /** Shows the curve of the first keyed property's keyframe at the playhead. */
    fun updateEditor(animate: Boolean) {
        val activity = activity as? EditActivity ?: return
        val element = EditFragmentHelper.selectedElement(activity) ?: return
        val time = EditFragmentHelper.elementFractionalTime(this)
        // Properties are tried in the order properties() returns them. The first keyed one whose
        // keyframe lookup gives a non-null easing wins; if none does, the method returns and the
        // view keeps its old curve.
        val easing = properties().map(ElementKeyableSelector(element)).filter { it.keyed }
            .firstNotNullOfOrNull { KeyframeEasingGetter(ClosestKeyframeAtTime(time)(it)) } ?: return
        curveView?.easing = easing
    }

    /**
     * This changes only the view, not the saved preference.
     */
    fun setOvershoot(overshoot: Boolean) {
        curveView?.overshoot = overshoot
    }

    /** Redraws the curve as the overshoot setting now says. */
    fun refreshMenu() {
        setOvershoot(AppPreferences.easingOvershoot)
    }

    /** Runs [fn] when the licence holds every one of [benefits]; otherwise tells the user the curve needs them. */
    fun requireBenefits(benefits: Array<LicenseBenefit>, fn: (Set<LicenseBenefit>) -> Unit, overrideTrial: Boolean) {
        // fn receives the whole set of held benefits, not just the requested ones. An empty
        // benefits array passes containsAll, so fn runs.
        val held = LicenseManager.instance.licenseBenefits
        if (held.containsAll(benefits.toList())) fn(held)
        else Toast.makeText(activity, R.string.easing_needs_membership, Toast.LENGTH_SHORT).show()
    }

    /**
     * Uses an is check, so subtypes of ElasticEasing also match; the predicates below work the
     * same way for their own types.
     */
    object ElasticEasingPredicate : Function1<Easing, Boolean> {
        override fun invoke(easing: Easing): Boolean {
            return easing is ElasticEasing
        }
    }

    object CyclicEasingPredicate : Function1<Easing, Boolean> {
        override fun invoke(easing: Easing): Boolean {
            return easing is CyclicEasing
        }
    }

    object RandomEasingPredicate : Function1<Easing, Boolean> {
        override fun invoke(easing: Easing): Boolean {
            return easing is RandomEasing
        }
    }

    /**
     * Reads the accessor's value from the element captured at construction. pasteCurve makes a new
     * selector on each pass, so it sees the element updated by the previous property.
     */
    class ElementKeyableSelector(private val element: SceneElement) : Function1<PropertyAccessor<SceneElement, Keyable<*>>, Keyable<*>> {
        override fun invoke(accessor: PropertyAccessor<SceneElement, Keyable<*>>): Keyable<*> {
            return accessor.get(element)
        }
    }

    object StepEasingPredicate : Function1<Easing, Boolean> {
        override fun invoke(easing: Easing): Boolean {
            return easing is StepEasing
        }
    }

    /**
     * Same lookup as ElementKeyableSelector: the accessor's value on the captured element.
     */
    class ElementKeyableFinder(private val element: SceneElement) : Function1<PropertyAccessor<SceneElement, Keyable<*>>, Keyable<*>> {
        override fun invoke(accessor: PropertyAccessor<SceneElement, Keyable<*>>): Keyable<*> {
            return accessor.get(element)
        }
    }

    /**
     * Same lookup as ElementKeyableSelector on the captured element.
     */
    class ElementKeyableResolver(private val element: SceneElement) : Function1<PropertyAccessor<SceneElement, Keyable<*>>, Keyable<*>> {
        override fun invoke(accessor: PropertyAccessor<SceneElement, Keyable<*>>): Keyable<*> {
            return accessor.get(element)
        }
    }

    /**
     * Builds the text only when invoked. For example, refs "a" and "b" give "onCreate: ref=[a,b]",
     * and an empty array gives "onCreate: ref=[]".
     */
    class RefListLogMessage(private val refs: Array<String>) : Function0<String> {
        override fun invoke(): String {
            return "onCreate: ref=[" + refs.joinToString(",") + "]"
        }
    }

    /**
     * Same accessor lookup on the captured element.
     */
    class ElementKeyableLocator(private val element: SceneElement) : Function1<PropertyAccessor<SceneElement, Keyable<*>>, Keyable<*>> {
        override fun invoke(accessor: PropertyAccessor<SceneElement, Keyable<*>>): Keyable<*> {
            return accessor.get(element)
        }
    }

    /**
     * A null keyframe gives a null easing, which lets firstNotNullOfOrNull in updateEditor move on
     * to the next keyable.
     */
    object KeyframeEasingGetter : Function1<Keyframe<*>?, Easing?> {
        override fun invoke(keyframe: Keyframe<*>?): Easing? {
            return keyframe?.easing
        }
    }

    /**
     * Produces "easing_applied: " followed by the name, built only when invoked.
     */
    class EasingAppliedMessage(private val name: String) : Function0<String> {
        override fun invoke(): String {
            return "easing_applied: " + name
        }
    }

    /**
     * Compares with != on the easings, so equality follows the easing's equals; pasteCurve uses
     * this to skip rewriting a keyframe with an equal curve.
     */
    class EasingChangedPredicate(private val keyframe: Keyframe<*>) : Function1<Easing, Boolean> {
        override fun invoke(easing: Easing): Boolean {
            return easing != keyframe.easing
        }
    }

    object ElasticStepEasingPredicate : Function1<Easing, Boolean> {
        override fun invoke(easing: Easing): Boolean {
            return easing is ElasticStepEasing
        }
    }

    /**
     * Same accessor lookup on the captured element.
     */
    class ElementKeyableProvider(private val element: SceneElement) : Function1<PropertyAccessor<SceneElement, Keyable<*>>, Keyable<*>> {
        override fun invoke(accessor: PropertyAccessor<SceneElement, Keyable<*>>): Keyable<*> {
            return accessor.get(element)
        }
    }

    /**
     * Takes the second member of the pair closestSurroundingTime returns for this time, which may
     * be null.
     */
    class ClosestKeyframeAtTime(private val time: Float) : Function1<Keyable<*>, Keyframe<*>?> {
        override fun invoke(keyable: Keyable<*>): Keyframe<*>? {
            return closestSurroundingTime(keyable, time).second as Keyframe<*>?
        }
    }

    /**
     * Same accessor lookup on the captured element.
     */
    class ElementKeyableRetriever(private val element: SceneElement) : Function1<PropertyAccessor<SceneElement, Keyable<*>>, Keyable<*>> {
        override fun invoke(accessor: PropertyAccessor<SceneElement, Keyable<*>>): Keyable<*> {
            return accessor.get(element)
        }
    }

    /**
     * Returns the copy made by copyWithEasingToAllKeyframe; the passed keyable is only read.
     */
    class EasingApplier(private val easing: Easing) : Function1<Keyable<*>, Keyable<*>> {
        override fun invoke(keyable: Keyable<*>): Keyable<*> {
            return keyable.copyWithEasingToAllKeyframe(easing)
        }
    }

    class OnDismissApplyEasing(
        private val callback: ((Boolean) -> Unit)?,
        private val fragment: EasingEditorFragment,
        private val easing: Easing
    ) : DialogInterface.OnDismissListener {
        /**
         * Order of steps: report true to the callback, paste the curve at the playhead, re-enable
         * the shared settings, then reload the editor with animate set to true.
         */
        override fun onDismiss(dialog: DialogInterface) {
            callback?.invoke(true)
            fragment.pasteCurve(easing)
            SharedState.settings.setEnabled(true)
            fragment.updateEditor(true)
        }
    }

    /**
     * Reports false to the callback before dismissing the dialog.
     */
    class NegativeButtonListener(private val callback: ((Boolean) -> Unit)?) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            callback?.invoke(false)
            dialog.dismiss()
        }
    }

    /**
     * The preference is saved before refreshMenu, because refreshMenu reads it back to set the
     * view.
     */
    class EnableOvershootAction(private val fragment: EasingEditorFragment) : Function0<Unit> {
        override fun invoke() {
            val fragment = this.fragment
            AppPreferences.easingOvershoot = true
            fragment.refreshMenu()
        }
    }

    /**
     * The view is set to false at once, and refreshMenu applies the saved false again afterwards.
     */
    class DisableOvershootAction(private val fragment: EasingEditorFragment) : Function0<Unit> {
        override fun invoke() {
            this.fragment.setOvershoot(false)
            val fragment = this.fragment
            AppPreferences.easingOvershoot = false
            fragment.refreshMenu()
        }
    }

    /**
     * Same steps as EnableOvershootAction: save true, then refresh the view from the preference.
     */
    class ReEnableOvershootAction(private val fragment: EasingEditorFragment) : Function0<Unit> {
        override fun invoke() {
            val fragment = this.fragment
            AppPreferences.easingOvershoot = true
            fragment.refreshMenu()
        }
    }

    /**
     * easing is the clipboard snapshot taken in showMenu; null disables both paste actions.
     */
    class EasingMenuActionHandler(private val fragment: EasingEditorFragment, private val easing: Easing?) : Function1<Int, Unit> {
        override fun invoke(item: Int) {
            onMenuItemSelected(item)
        }

        fun onMenuItemSelected(item: Int) {
            when (item) {
                R.id.action_copy_curve -> {
                    // The !! throws if the fragment's view is gone when the item is chosen;
                    // unwrapLocal is applied before the kind is checked.
                    var unwrapped = fragment.view?.findViewById<EasingCurveView>(R.id.easingCurveView)!!.easing.unwrapLocal
                    // Linear easing is written as the equivalent cubic bezier control points
                    val value = if (unwrapped == LinearEasing) {
                        "0.25 0.25 0.75 0.75"
                    } else if (unwrapped is CubicBezierEasing) {
                        val bezier = unwrapped
                        // Locale.US keeps the decimal separator a dot, so clipboardEasing can read
                        // the numbers back. Two decimals round the values: control points (0.42,
                        // 0) and (0.58, 1) become "0.42 0.00 0.58 1.00", and 0.333 becomes "0.33".
                        String.format(Locale.US, "%.02f %.02f %.02f %.02f", bezier.p1x, bezier.p1y, bezier.p2x, bezier.p2y)
                    } else {
                        // Other kinds are copied in their serialized form, which clipboardEasing
                        // reads back through easingFromSerializedString.
                        unwrapped.serializeToString()
                    }
                    val context = fragment.getActivity()
                    // With no activity, nothing is written to the clipboard.
                    if (context != null) {
                        val clipboard = ProjectFiles.getClipboardManager(context)
                        clipboard?.setPrimaryClip(ClipData.newPlainText(fragment.getString(R.string.easing_curve), value))
                    }
                    Toast.makeText(fragment.getActivity(), "Copied '" + value + "'", Toast.LENGTH_SHORT).show()
                }

                R.id.action_copy_premium_curve -> {
                    // Copies in the same format as the plain copy, but only when the licence holds
                    // AdvancedEasing; otherwise requireBenefits shows the membership message.
                    fragment.requireBenefits(arrayOf(LicenseBenefit.AdvancedEasing), fn = { easingFlags ->
                        var unwrapped = fragment.view?.findViewById<EasingCurveView>(R.id.easingCurveView)!!.easing.unwrapLocal
                        val copied = if (unwrapped == LinearEasing) {
                            "0.25 0.25 0.75 0.75"
                        } else if (unwrapped is CubicBezierEasing) {
                            val bezier = unwrapped
                            String.format(Locale.US, "%.02f %.02f %.02f %.02f", bezier.p1x, bezier.p1y, bezier.p2x, bezier.p2y)
                        } else {
                            unwrapped.serializeToString()
                        }
                        val context = fragment.getActivity()
                        if (context != null) {
                            val clipboard = ProjectFiles.getClipboardManager(context)
                            clipboard?.setPrimaryClip(ClipData.newPlainText(fragment.getString(R.string.easing_curve), copied))
                        }
                        Toast.makeText(fragment.getActivity(), "Copied '" + copied + "'", Toast.LENGTH_SHORT).show()
                        Unit
                    }, overrideTrial = false)
                }

                // Pastes only when the snapshot held a curve; otherwise nothing happens and no
                // message is shown.
                R.id.action_paste_curve -> {
                    val easingValue = easing
                    if (easingValue != null) {
                        fragment.pasteCurve(easingValue)
                    }
                }

                // Same null guard as the single paste, but every keyframe is overwritten.
                R.id.action_paste_curve_to_all_keyframe -> {
                    val easingValue = easing
                    if (easingValue != null) {
                        fragment.pasteCurveToAllKeyframes(easingValue)
                    }
                }
            }
        }
    }

    class ElementKeyableLookup(private val element: SceneElement) : Function1<PropertyAccessor<SceneElement, Keyable<*>>, Keyable<*>> {
        override fun invoke(accessor: PropertyAccessor<SceneElement, Keyable<*>>): Keyable<*> {
            return accessor.get(element)
        }
    }

    /**
     * Drops the empty pieces that splitting on single spaces leaves behind.
     */
    object NonBlankFilter : Function1<String, Boolean> {
        override fun invoke(s: String): Boolean {
            return s.isNotBlank()
        }
    }

    /**
     * Trims the piece, then gives null when it is not a valid float, which makes clipboardEasing
     * fall back to the serialized form.
     */
    object FloatParser : Function1<String, Float?> {
        override fun invoke(value: String): Float? {
            return value.trim().toFloatOrNull()
        }
    }
}
