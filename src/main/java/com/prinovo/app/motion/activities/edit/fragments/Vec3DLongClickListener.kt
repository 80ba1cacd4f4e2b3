/*
 * Handles a long press on one component row of a vector user parameter. It builds a lens chain
 * from the selected element through the section's effect, that effect's parameters, this
 * parameter's entry and its keyframed vector. It reads the interpolated vector at the current
 * scene time and changes this row's component. It then refreshes the text of every row and hands
 * ApplyValueToSceneLambda to the fragment to write the result.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import com.prinovo.app.motion.activities.edit.fragments.EditFragment.ParameterSection as UserParameterSection
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.lens.MapEntryLens
import com.prinovo.app.motion.lens.Lens as PropertyAccessor
import com.prinovo.app.motion.lens.PropertyLens
import kotlin.math.roundToInt

// Long press sets this row's component to zero at the current time
internal class Vec3DLongClickListener(
    private val section: UserParameterSection,
    val parameter: UserParameter,
    private val fragment: EditFragment,
    private val row: XYZPropVal,
    private val rows: List<XYZPropVal>
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val effectLens = section.effectLens
        val parametersLens = PropertyLens(SceneElement::class, VisualEffectParametersGetter.returnType, effectLens, VisualEffectParametersGetter)
        // The entry is keyed by the parameter's name; the KeyableUserParameterValue(0.0f) is
        // passed to MapEntryLens as its second argument.
        val entry = parameter.name to KeyableUserParameterValue(0.0f)
        // Takes the first type argument of the parameters property's type; that argument's type is
        // null for a star projection, and the !! then throws.
        val entryType = parametersLens.type.arguments[0].type!!
        val entryLens = MapEntryLens(SceneElement::class, entryType, parametersLens, entry.first, entry.second)
        val parametersAccessor: PropertyAccessor<SceneElement, Keyable<Vector3D>> = PropertyLens(SceneElement::class, vec3DValueGetter.returnType, entryLens, vec3DValueGetter)

        // With no selected element the press is not consumed, because returning false leaves the
        // view to its normal handling; the lenses above are built either way.
        val el = EditFragmentHelper.getSelectedElement(fragment) ?: return false
        // The scene time is first mapped into the element's own time by fractionalTime, and the
        // keyframes are then interpolated at that point, so the change starts from the value
        // currently shown.
        val interpolatedValue = parametersAccessor.get(el).valueAtTime(el.fractionalTime(EditFragmentHelper.getSceneTime(fragment)))
        // Only this row's component changes: if this is the y row, an interpolated (3.4, 7.6, 1.2)
        // becomes (3.4, 0, 1.2).
        val newValue = row.set(interpolatedValue, 0f)
        // Every row, the pressed one included, shows its component of the new vector rounded to
        // the nearest integer, so 3.4 shows as 3 and 1.2 as 1.
        rows.forEach {
            row -> row.view.text = row.get(newValue).roundToInt().toString()
        }

        // The write uses the same accessor as the read, so it reaches the same parameter entry,
        // but the value is stored at the fragment's keyframe time, not the scene time used for the
        // read.
        EditFragmentHelper.updateScene(fragment, ApplyValueToSceneLambda(section, parametersAccessor, fragment, newValue))

        // Returning true marks the long press as consumed.
        return true
    }
}
