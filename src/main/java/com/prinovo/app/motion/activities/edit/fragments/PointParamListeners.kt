/*
 * Handlers for editing a point or quaternion user parameter of the selected scene element's visual
 * effect. Each handler builds the same chain of lenses: visual effect, then its parameters map,
 * then the entry keyed by the parameter's name, then the point or quaternion value. The rows'
 * activated flag is the shared state between them. A spinner click activates exactly one point
 * row, and QuatComponentSetter edits whichever orientation row is activated. Scene edits go
 * through EditFragmentHelper.runOnUpdate, while row texts are updated directly on the views.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.activities.edit.fragments.EditFragment.ParameterSection
import com.prinovo.app.motion.activities.edit.fragments.EditFragment.ParameterSection.ParameterRowBinder
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import com.prinovo.widget.ValueSpinner
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.lens.MapEntryLens as MapEntryAccessor
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor
import kotlin.math.roundToInt

// Replaces the y component of a point.
internal val pointYSetter = { a: Vector2D, f: Float -> a.copy(y = f) }

/**
 * Spinner value callback for an orientation parameter. It writes the received integer into the
 * activated row's component of the current orientation, refreshes every row's text and queues a
 * quaternion update.
 */
internal class QuatComponentSetter(
    private val section: ParameterSection,
    private val parameter: UserParameter,
    private val fragment: EditFragment,
    private val rows: List<OrientationPropVal>
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // Lens to this parameter's quaternion value within the element's visual effect
        val paramsLens = PropertyAccessor(
            SceneElement::class,
            KeyableVisualEffectRef::parameters.returnType,
            section.visualEffectLens(),
            KeyableVisualEffectRef::parameters
        )
        val entry = parameter.name to KeyableUserParameterValue(0.0f)
        // This is the first type argument of the parameters property's type; `!!` throws if that
        // argument is a star projection.
        val entryType = paramsLens.type.arguments[0].type!!
        // The parameter name is the map key, and a zero-valued KeyableUserParameterValue is passed
        // with it to the entry lens.
        val entryLens = MapEntryAccessor(SceneElement::class, entryType, paramsLens, entry.first, entry.second)
        val quaternionParamLens = PropertyAccessor(
            SceneElement::class,
            KeyableUserParameterValue::quatValue.returnType,
            entryLens,
            KeyableUserParameterValue::quatValue
        )
        // With no selected element, nothing is read or written, and the lenses built above go
        // unused.
        if (EditFragmentHelper.currentSelectedElement(fragment) == null) {
            return
        }
        // The orientation comes from the section, not from the lens, so the lens is only used for
        // writing.
        val orientation = section.currentOrientation()

        // `single` throws unless exactly one row is activated, so some row must be activated
        // before this runs.
        val oldValue = rows.single { x: OrientationPropVal -> x.view.isActivated }
        // The spinner integer is used unscaled; for example, i = 45 replaces the activated
        // component with 45.0f and leaves the other components as they were.
        val newValue = oldValue.set(orientation, i.toFloat())

        // Each row shows its component rounded to a whole number, so a component of 44.6 displays
        // as "45".
        rows.forEach {
            it.view.text = it.get(newValue).roundToInt().toString()
        }
        EditFragmentHelper.runOnUpdate(fragment, quaternionValueUpdate(section, quaternionParamLens, fragment, newValue))
    }
}

internal class ParameterRowClickListener(
    private val fragment: EditFragment,
    private val parameter: UserParameter,
    private val section: ParameterSection,
    private val valueText: TextView,
    private val rowView: View,
    private val binder: ParameterRowBinder,
    private val text: String
) : View.OnClickListener {
    /**
     * The click only re-binds the row; it changes no value and no activation.
     */
    override fun onClick(view: View) {
        ParameterRowBinder.bindRow(fragment, parameter, section, valueText, rowView, binder, text)
    }
}

/**
 * Selects a point row for the shared spinner and sets the spinner's range and value in step units
 * from that row's component.
 */
internal class PointSpinnerClickListener(
    private val section: ParameterSection,
    private val parameter: UserParameter,
    private val fragment: EditFragment,
    private val rows: List<PointPropVal>,
    private val row: PointPropVal,
    private val spinner: ValueSpinner,
    private val valueText: TextView,
    private val rowView: View,
    private val binder: ParameterRowBinder,
    private val text: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Lens to this parameter's point value within the element's visual effect
        val paramsLens = PropertyAccessor(
            SceneElement::class,
            KeyableVisualEffectRef::parameters.returnType,
            section.visualEffectLens(),
            KeyableVisualEffectRef::parameters
        )
        val entry = parameter.name to KeyableUserParameterValue(0.0f)
        val entryType = paramsLens.type.arguments[0].type!!
        val entryLens = MapEntryAccessor(SceneElement::class, entryType, paramsLens, entry.first, entry.second)
        val pointLens = PropertyAccessor(
            SceneElement::class,
            KeyableUserParameterValue::vec2DValue.returnType,
            entryLens,
            KeyableUserParameterValue::vec2DValue
        )
        val element = EditFragmentHelper.currentSelectedElement(fragment) ?: return
        // The point is sampled at the element's fractional time for the fragment's current time.
        val point = pointLens.get(element)
            .valueAtTime(element.fractionalTime(EditFragmentHelper.getCurrentTime(fragment)))
        // Clearing every row before activating this one keeps exactly one row active.
        rows.forEach { p ->
            p.view.isActivated = false
        }
        row.view.isActivated = true
        spinner.needleColor = row.needleColor
        // The cast throws ClassCastException if the parameter is not a Point.
        val pointParameter = parameter as UserParameter.Point
        // Bounds and value are divided by step and rounded; with step 0.5, a component of -10
        // gives -20 and 3.2 gives 6.
        spinner.minValue = (row.get(pointParameter.minOffset) / pointParameter.step).roundToInt()
        spinner.maxValue = (row.get(pointParameter.maxOffset) / pointParameter.step).roundToInt()
        spinner.value = (row.get(point) / pointParameter.step).roundToInt()
        // Forces a redraw so the new needle colour, range and value appear.
        spinner.invalidate()
        ParameterRowBinder.bindRow(fragment, parameter, section, valueText, rowView, binder, text)
    }
}

internal class PointLongClickListener(
    private val section: ParameterSection,
    private val parameter: UserParameter,
    private val fragment: EditFragment,
    private val row: PointPropVal,
    private val rows: List<PointPropVal>
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        // Lens to this parameter's point value within the element's visual effect
        val paramsLens = PropertyAccessor(
            SceneElement::class,
            KeyableVisualEffectRef::parameters.returnType,
            section.visualEffectLens(),
            KeyableVisualEffectRef::parameters
        )
        val entry = parameter.name to KeyableUserParameterValue(0.0f)
        val entryType = paramsLens.type.arguments[0].type!!
        val entryLens = MapEntryAccessor(SceneElement::class, entryType, paramsLens, entry.first, entry.second)
        val pointLens = PropertyAccessor(
            SceneElement::class,
            KeyableUserParameterValue::vec2DValue.returnType,
            entryLens,
            KeyableUserParameterValue::vec2DValue
        )
        // Returning false when nothing is selected leaves the long click unconsumed.
        val element = EditFragmentHelper.currentSelectedElement(fragment) ?: return false
        val point = pointLens.get(element)
            .valueAtTime(element.fractionalTime(EditFragmentHelper.getCurrentTime(fragment)))
        // Reset only this row's component to the parameter's default
        val newPoint = row.set(point, row.get((parameter as UserParameter.Point).defaultValue))
        // Every row is redrawn from newPoint, but only this row's text changes value.
        rows.forEach { p ->
            p.view.text = ParameterRowBinder.formatStepValue(p.get(newPoint), parameter)
        }
        EditFragmentHelper.runOnUpdate(fragment) { scene: Scene, el: SceneElement ->
            val appliedLens = PropertyAccessor(
                SceneElement::class,
                KeyableVisualEffectRef::locallyApplied.returnType,
                section.visualEffectLens(),
                KeyableVisualEffectRef::locallyApplied
            )
            // The effect is flagged as locally applied before the point is modified, and the
            // modification runs on that flagged copy.
            val applied = appliedLens.set(el, true)
            pointLens.modify(applied) {
                // The value is read at the current time but written at the fragment's keyframe
                // time.
                it.copyWithValueForTime(scene, el, EditFragmentHelper.getKeyframeTime(fragment), newPoint)
            }
        }
        // Returning true consumes the long click, so no ordinary click follows.
        return true
    }
}
