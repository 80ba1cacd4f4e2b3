/*
 * Click, spinner and element-update callbacks for the parameter rows of EditFragment2: switch
 * rows, two-axis point rows and float values. A UI callback reads the row's views, then passes an
 * updater of type (Scene, SceneElement) -> SceneElement to
 * EditFragmentHelper.updateSelectedElement. The updater rebuilds the element through a lens chain
 * that starts at the holder's accessor into the parameter map, goes to the entry named after the
 * parameter, and ends at that entry's keyable value. Point rows share state through the activated
 * flags of their X and Y text views, and these flags decide which axis a spinner value is written
 * to. Each show action and its hide action share one Ref.ObjectRef that holds the running
 * animation.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.graphics.Color
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.prinovo.app.motion.activities.edit.fragments.EditFragment2.ParamItemHolder
import com.prinovo.app.motion.activities.edit.fragments.EditFragment2.ParamItemHolder.ParamRowBinder
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.widget.ValueSpinner
import dialogs.ProgressDialogs
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.lens.MapEntryLens as BoundPropertyBinding
import com.prinovo.app.motion.lens.Lens as PropertyAccessor
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2
import kotlin.jvm.internal.PropertyReference1Impl
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.reflect.KProperty1
import com.prinovo.motioz.R.id as ViewIds

/**
 * Hand-built property reference to SceneElement.liveShape, for use wherever a KProperty1 is
 * needed; get throws ClassCastException if the receiver is not a SceneElement.
 */
internal object LiveShapeProperty : PropertyReference1Impl(
    SceneElement::class.java, "liveShape",
    "getLiveShape()Lcom/prinovo/app/motion/scene/liveshape/LiveShapeRef;", 0
) {
    override fun get(receiver: Any?): Any? = (receiver as SceneElement).liveShape
}

/**
 * Map transform that sets the parameter's entry to the switch's checked state; map + pair replaces
 * an existing entry with the same name or adds a new one, and returns a new map.
 */
internal class SwitchStateMapUpdater(
    private val parameter: UserParameter,
    private val binder: ParamRowBinder
) : (Map<String, KeyableUserParameterValue>) -> Map<String, KeyableUserParameterValue> {

    override fun invoke(map: Map<String, KeyableUserParameterValue>): Map<String, KeyableUserParameterValue> {
        // The switch is looked up in the binder's row view only when the transform runs, so it
        // records the state after the click rather than at construction.
        return map + (parameter.name to KeyableUserParameterValue(this.binder.holder.findViewById<Switch>(ViewIds.paramSwitch).isChecked))
    }
}

/**
 * Runs SwitchStateMapUpdater on the selected element's parameter map, reached through the holder's
 * accessor.
 */
internal class SwitchElementUpdater(
    private val holder: ParamItemHolder,
    private val parameter: UserParameter,
    private val binder: ParamRowBinder
) : (Scene, SceneElement) -> SceneElement {

    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        // modify reads the map through the accessor, applies the transform and writes the result
        // into the returned element, which is cast back to SceneElement.
        return holder.accessor().modify(el, SwitchStateMapUpdater(parameter, binder)) as SceneElement
    }
}

/**
 * Switch-row click handler; it only builds the updater, and the switch state is read later, when
 * EditFragmentHelper.updateSelectedElement runs that updater.
 */
internal class SwitchClickListener(
    private val fragment: EditFragment2,
    private val holder: ParamItemHolder,
    private val parameter: UserParameter,
    private val binder: ParamRowBinder
) : View.OnClickListener {
    override fun onClick(v: View?) {
        EditFragmentHelper.updateSelectedElement(fragment, SwitchElementUpdater(holder, parameter, binder))
    }
}

// Switches a point parameter's spinner over to editing the Y value.
internal class PointResetClickListener(
    private val holder: ParamItemHolder,
    private val parameter: UserParameter,
    private val fragment: EditFragment2,
    private val xView: TextView,
    private val yView: TextView,
    private val spinner: ValueSpinner
) : View.OnClickListener {

    /**
     * Loads the stored Y into the spinner, so the spinner starts from the current Y value and not
     * from the last X.
     */
    override fun onClick(v: View) {
        val values = holder.values()
        // Reads the point at the element's fractional time; the result is null when the map has no
        // entry for this parameter or the entry has no vec2D value.
        var d: Vector2D? = (values[parameter.name] as KeyableUserParameterValue?)?.vec2DValue?.valueAtTime(EditFragmentHelper.elementFractionalTime(this.fragment))
        // Falls back to the parameter's default; the cast requires this listener to be bound only
        // to a UserParameter.Point, otherwise it throws ClassCastException.
        d = d ?: (this.parameter as UserParameter.Point).defaultValue
        // PointSpinnerListener checks these flags: while X is inactive, later spinner values are
        // written to Y.
        this.xView.isActivated = false
        this.yView.isActivated = true
        this.spinner.needleColor = Color.WHITE
        // The spinner holds whole numbers and ties round up, e.g. y = 12.5 becomes 13 and -12.5
        // becomes -12.
        this.spinner.value = d.y.roundToInt()
        this.spinner.invalidate()
    }
}

/**
 * Pairs with HideSpinnerRetryAction through the shared ref: it activates the X axis, stores the
 * started animation in ref.element and marks the spinner as active.
 */
internal class ShowSpinnerRetryAction(
    private val ref: Ref.ObjectRef<ProgressDialogs.ActiveAnimation?>,
    private val fragment: EditFragment2,
    private val parameter: UserParameter,
    private val holder: ParamItemHolder,
    private val xView: TextView,
    private val yView: View
) : () -> Unit {

    override fun invoke() {
        ParamRowBinder.activateX(
            this.fragment,
            this.parameter,
            this.holder,
            this.xView,
            this.yView
        )
        // Stored so that the paired hide action can stop this same animation; if hide runs before
        // any show, ref.element is null and nothing is stopped.
        ref.element = EditFragmentHelper.startActiveAnimation(fragment)
        EditFragment2.setSpinnerActive(fragment, true)
    }
}

internal class HideSpinnerRetryAction(
    private val ref: Ref.ObjectRef<ProgressDialogs.ActiveAnimation?>,
    private val fragment: EditFragment2
) : () -> Unit {

    /**
     * Stops the animation that the paired show action stored, then marks the spinner as inactive.
     */
    override fun invoke() {
        ref.element?.stop()
        EditFragment2.setSpinnerActive(fragment, false)
    }
}

// Applies a spinner value to the active axis of a point parameter.
internal class PointSpinnerListener(
    private val holder: ParamItemHolder,
    private val parameter: UserParameter,
    private val fragment: EditFragment2,
    private val xView: TextView,
    private val yView: TextView
) : (Int) -> Unit {

    /**
     * Writes the fixed vector d into the keyable reached through accessor, at the fragment's
     * element time.
     */
    class PointElementUpdater(
        private val accessor: PropertyAccessor<SceneElement, Keyable<Vector2D>>,
        private val fragment: EditFragment2,
        private val d: Vector2D
    ) : (Scene, SceneElement) -> SceneElement {

        class PointValueCopier(
            private val scene: Scene,
            private val element: SceneElement,
            private val fragment: EditFragment2,
            private val d: Vector2D
        ) : (Keyable<Vector2D>) -> Keyable<Vector2D> {
            /**
             * copyWithValueForTime returns the keyable with d set at the element's fractional time
             * of the fragment.
             */
            override fun invoke(map: Keyable<Vector2D>): Keyable<Vector2D> {
                return map
                        .copyWithValueForTime(this.scene, this.element, EditFragmentHelper.elementFractionalTime(this.fragment), d)
            }
        }

        override fun invoke(scene: Scene, el: SceneElement): SceneElement {
            val accessor = this.accessor
            return accessor.modify(el, PointValueCopier(scene, el, fragment, d))
        }
    }

    /**
     * Property reference to KeyableUserParameterValue.vec2DValue; it is the last step of the lens
     * chain built in onSpinnerValueChanged.
     */
    object Vec2ValueProperty : PropertyReference1Impl(
        KeyableUserParameterValue::class.java, "vec2DValue",
        "getVec2DValue()Lcom/prinovo/app/motion/scene/Keyable;", 0
    ) {
        override fun get(receiver: Any?): Any? = (receiver as KeyableUserParameterValue).vec2DValue
    }

    override fun invoke(value: Int) {
        onSpinnerValueChanged(value)
    }

    /**
     * Builds the lens chain holder accessor → map entry named parameter.name → vec2DValue, reads
     * the current point, replaces the active axis with i and writes the result back. Example:
     * stored (10, 20), X active, i = 35 gives (35, 20), and the labels show 35 and 20.
     */
    fun onSpinnerValueChanged(i: Int) {
        val accessor = this.holder.accessor()
        val name = this.parameter.name
        val defaultValue = (this.parameter as UserParameter.Point).defaultValue
        val pair = name to KeyableUserParameterValue(defaultValue)
        // The entry lens receives the parameter name as its key and an entry value built from the
        // point's default.
        val binding = BoundPropertyBinding(
                SceneElement::class,
                accessor.type.arguments[0].type!!, accessor,
                pair.first, pair.second
        )
        // Unchecked cast that gives PropertyLens a typed KProperty1; returnType comes from the
        // reflection data passed to Vec2ValueProperty.
        @Suppress("UNCHECKED_CAST")
        val part3 = Vec2ValueProperty as KProperty1<KeyableUserParameterValue, Keyable<Vector2D>>
        val property: PropertyAccessor<SceneElement, Keyable<Vector2D>> = PropertyAccessor2(
                SceneElement::class, part3.returnType,
                binding, part3
        )
        // With no selected element there is nothing to edit: the labels stay as they are and no
        // update is issued.
        val el = EditFragmentHelper.selectedElement(this.fragment)
        el ?: return
        val d = (property.get(el) as Keyable<Vector2D>).valueAtTime(el.fractionalTime(EditFragmentHelper.sceneTime(this.fragment)))
        // The axis follows xView.isActivated, which PointResetClickListener clears to move editing
        // over to Y.
        val d2: Vector2D = when {
            xView.isActivated -> Vector2D((i.toFloat()), d.y)
            else -> Vector2D(d.x, (i.toFloat()))
        }
        // The labels are set to the rounded components of d2 before the element update is issued.
        this.xView.text = d2.x.roundToInt().toString()
        this.yView.text = d2.y.roundToInt().toString()
        EditFragmentHelper.updateSelectedElement(this.fragment, PointElementUpdater(property, fragment, d2))
    }
}

/**
 * Click handler that only delegates to ParamRowBinder.activateX with this row's fragment,
 * parameter, holder and views.
 */
internal class RefreshClickListener(
    private val fragment: EditFragment2,
    private val parameter: UserParameter,
    private val holder: ParamItemHolder,
    private val xView: TextView,
    private val yView: View
) : View.OnClickListener {

    override fun onClick(v: View) {
        ParamRowBinder.activateX(
            this.fragment,
            this.parameter,
            this.holder,
            this.xView,
            this.yView
        )
    }
}

/**
 * Does the same steps as ShowSpinnerRetryAction: activateX, store the started animation in the
 * shared ref and mark the spinner active. It pairs with HideSpinnerAction through the same ref.
 */
internal class ShowSpinnerAction(
    private val ref: Ref.ObjectRef<ProgressDialogs.ActiveAnimation?>,
    private val fragment: EditFragment2,
    private val parameter: UserParameter,
    private val holder: ParamItemHolder,
    private val xView: TextView,
    private val yView: View
) : () -> Unit {

    override fun invoke() {
        ParamRowBinder.activateX(
            fragment,
            parameter,
            holder,
            xView,
            yView
        )

        ref.element = EditFragmentHelper.startActiveAnimation(fragment)
        EditFragment2.setSpinnerActive(fragment, true)
    }
}

internal class HideSpinnerAction(
    private val ref: Ref.ObjectRef<ProgressDialogs.ActiveAnimation?>,
    private val fragment: EditFragment2
) : () -> Unit {
    override fun invoke() {
        ref.element?.stop()
        EditFragment2.setSpinnerActive(fragment, false)
    }
}

/**
 * Writes the float f into the named parameter's floatValue at the fragment's element time, and
 * builds its lens chain again on each call.
 */
internal class FloatElementUpdater(
    private val holder: ParamItemHolder,
    private val parameter: UserParameter,
    private val fragment: EditFragment2,
    private val f: Float
) : (Scene, SceneElement) -> SceneElement {

    object FloatValueProperty : PropertyReference1Impl(
        KeyableUserParameterValue::class.java, "floatValue",
        "getFloatValue()Lcom/prinovo/app/motion/scene/Keyable;", 0
    ) {
        override fun get(receiver: Any?): Any? = (receiver as KeyableUserParameterValue).floatValue
    }

    class FloatValueCopier(
        private val scene: Scene,
        private val element: SceneElement,
        private val fragment: EditFragment2,
        private val f: Float
    ) : (Keyable<Float>) -> Keyable<Float> {
        override fun invoke(map: Keyable<Float>): Keyable<Float> {
            return map.copyWithValueForTime(this.scene, this.element, EditFragmentHelper.elementFractionalTime(this.fragment), this.f)
        }
    }

    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        val accessor = holder.accessor()
        // Entry value holding 0f, given to the map-entry lens along with the parameter name.
        val part1 = parameter.name to KeyableUserParameterValue(0f)
        val binding = BoundPropertyBinding(
            SceneElement::class,
            accessor.type.arguments[0].type!!, accessor,
            part1.first, part1.second
        )
        // Unchecked cast that gives PropertyLens a typed KProperty1 for floatValue.
        @Suppress("UNCHECKED_CAST")
        val part3 = FloatValueProperty as KProperty1<KeyableUserParameterValue, Keyable<Float>>
        val property = PropertyAccessor2(
            SceneElement::class, part3.returnType,
            binding, part3
        )
        // FloatValueCopier sets f at elementFractionalTime(fragment), with the scene and element
        // passed along to copyWithValueForTime.
        return property.modify(el, FloatValueCopier(scene, el, fragment, f)) as SceneElement
    }
}
