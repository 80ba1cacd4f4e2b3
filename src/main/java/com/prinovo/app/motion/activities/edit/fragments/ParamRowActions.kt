/*
 * Small callable and listener classes that the edit fragment's effect parameter rows use to react
 * to user input. ParamResetAction and ParamClearAction bracket a gesture: the first stores a new
 * drag session and turns on notifyDisabled, and the second finishes that session and turns it off,
 * so they must run in that order. A switch click goes from SwitchParamClickListener to
 * SwitchElementUpdate to SwitchValueUpdate, which rebuild the selected element through property
 * and map-entry accessors. The orientation listener reads the selected element's quaternion and
 * points a ValueSpinner at one component, which an OrientationPropVal describes.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.prinovo.app.motion.scene.Quaternion
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import com.prinovo.widget.ValueSpinner
import kotlin.math.roundToInt
import com.prinovo.app.motion.lens.MapEntryLens as MapEntryAccessor
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor
import dialogs.ProgressDialogs
import com.prinovo.app.motion.activities.edit.fragments.EditFragment.ParameterSection as EffectAdapter
import com.prinovo.motioz.R.id as ViewIds

    class ParamResetAction(
        private val fragment: EditFragment
    ) : () -> Unit {
        override operator fun invoke() {
            // The session stored here is the one ParamClearAction later finishes, so a second
            // reset before a clear overwrites it without finishing it.
            fragment.dragSession = fragment.startDragSession()
            fragment.notifyDisabled = true
        }
    }

    class ParamClearAction(
        private val fragment: EditFragment
    ) : () -> Unit {
        override operator fun invoke() {
            // After finishing the current session, the fragment goes back to IdleGestureState, so
            // the next ParamResetAction starts from an idle state.
            fragment.dragSession.finish()
            fragment.dragSession = ProgressDialogs.IdleGestureState
            fragment.notifyDisabled = false
        }
    }

    /**
     * Reads the switch when it is invoked, not when it is built, so the stored value is the state
     * after the click.
     */
    private class SwitchValueUpdate(
        private val parameter: UserParameter,
        private val row: EffectAdapter.ParameterRowBinder
    ) : (Map<String, KeyableUserParameterValue>) -> Map<String, KeyableUserParameterValue> {
        override operator fun invoke(
            old: Map<String, KeyableUserParameterValue>
        ): Map<String, KeyableUserParameterValue> {
            val checked = row.containerView.findViewById<Switch>(ViewIds.valueSwitch).isChecked
            // Map plus pair returns a new map in which any existing entry under parameter.name is
            // replaced and all other entries are kept.
            return old + (parameter.name to KeyableUserParameterValue(checked))
        }
    }

    private class SwitchElementUpdate(
        private val adapter: EffectAdapter,
        private val parameter: UserParameter,
        private val row: EffectAdapter.ParameterRowBinder
    ) : (Scene, SceneElement) -> SceneElement {
        override operator fun invoke(
            scene: Scene,
            element: SceneElement
        ): SceneElement {
            // Both accessors reach the effect through adapter.effectAccessor(), so locallyApplied
            // and parameters change on the same effect reference.
            val locallyApplied = KeyableVisualEffectRef::locallyApplied
            val locallyAppliedAccessor = PropertyAccessor(
                SceneElement::class, locallyApplied.returnType, adapter.effectAccessor(), locallyApplied
            )
            val parameters = KeyableVisualEffectRef::parameters
            // Mark the effect as locally applied, then store the switch state in its parameters
            return PropertyAccessor(
                SceneElement::class, parameters.returnType, adapter.effectAccessor(), parameters
            ).update(locallyAppliedAccessor.set(element, true), SwitchValueUpdate(parameter, row))
        }
    }

    private class SwitchParamClickListener(
        private val fragment: EditFragment,
        private val adapter: EffectAdapter,
        private val parameter: UserParameter,
        private val row: EffectAdapter.ParameterRowBinder
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The listener only hands over a transform, and the fragment applies it to whichever
            // element is selected at that moment.
            fragment.updateSelectedElement(SwitchElementUpdate(adapter, parameter, row))
        }
    }

    internal class OrientationSelectListener(
        private val adapter: EffectAdapter,
        private val parameter: UserParameter,
        private val fragment: EditFragment,
        private val rows: List<OrientationPropVal>,
        private val selector: ValueSpinner,
        private val propVal: OrientationPropVal,
        private val label: TextView,
        private val container: View,
        private val row: EffectAdapter.ParameterRowBinder,
        private val text: String
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            val parameters = KeyableVisualEffectRef::parameters
            val parametersAccessor = PropertyAccessor(
                SceneElement::class, parameters.returnType, adapter.effectAccessor(), parameters
            )
            val entry = parameter.name to KeyableUserParameterValue(0.0f)
            val entryAccessor = MapEntryAccessor(
                SceneElement::class,
                parametersAccessor.type.arguments[0].type!!,
                parametersAccessor,
                entry.first,
                entry.second
            )
            val quatValue = KeyableUserParameterValue::quatValue
            val quatAccessor = PropertyAccessor(SceneElement::class, quatValue.returnType, entryAccessor, quatValue)
            // With no selected element, the method returns before any view changes.
            val element = fragment.selectedElement() ?: return
            // The keyframed quaternion is sampled at the element's own fractional time for the
            // fragment's current time.
            val quaternion = quatAccessor.get(element).valueAtTime(element.fractionalTime(EditFragmentHelper.currentTime(fragment)))
            // Every row is deactivated before the clicked view is activated, so afterwards only
            // the clicked view among the rows stays active.
            for (propRow in rows) {
                propRow.view.isActivated = false
            }
            v.isActivated = true
            selector.needleColor = propVal.needleColor
            // The component is rounded for the spinner, so 44.6 becomes 45, and a NaN component
            // makes roundToInt throw.
            selector.value = propVal.get(quaternion).roundToInt()
            selector.invalidate()
            EffectAdapter.ParameterRowBinder.updateOrientationControls(
                fragment, parameter, adapter, label, container, row, text
            )
        }
    }

    /**
     * Function objects that can be passed to helpers such as forEach to enable or disable a group
     * of views.
     */
    object ViewEnabler : (View) -> Unit {
        override fun invoke(
            v: View
        ) {
            v.isEnabled = true
        }
    }

    object ViewDisabler : (View) -> Unit {
        override fun invoke(
            v: View
        ) {
            v.isEnabled = false
        }
    }

    /**
     * Describes one editable quaternion component: get reads it, and set returns the quaternion
     * with that component replaced.
     */
    data class OrientationPropVal(
        val view: TextView,
        val needleColor: Int, // Needle color for the value spinner
        val get: (Quaternion) -> Float,  // Extract value
        val set: (Quaternion, Float) -> Quaternion // Update value
    )

    /**
     * Same shape as OrientationPropVal, but for one component of a Vector2D.
     */
    data class PointPropVal(
        val view: TextView,
        val needleColor: Int, // Needle color for the value spinner
        val get: (Vector2D) -> Float,  // Extract value
        val set: (Vector2D, Float) -> Vector2D // Update value
    )

    /**
     * Same shape again, for one component of a Vector3D.
     */
    data class XYZPropVal(
        val view: TextView,
        val needleColor: Int, // Needle color for the value spinner
        val get: (Vector3D) -> Float,  // Extract value
        val set: (Vector3D, Float) -> Vector3D // Update value
    )
