/*
 * A callback with no arguments that refreshes one parameter row through
 * ParameterRowBinder.refreshRow. It then stores the result of EditFragmentHelper.startAnimation in
 * the shared ref and sets the fragment's notify-disabled flag to true.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.scene.userparam.UserParameter
import dialogs.ProgressDialogs.ActiveAnimation
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import kotlin.jvm.internal.Ref

internal class ApplyParameterAction(
    val anim: Ref.ObjectRef<ActiveAnimation?>,
    val fragment: EditFragment,
    val parameter: UserParameter,
    val section: EditFragment.ParameterSection,
    val valueView: TextView,
    val rowView: View,
    val binder: EditFragment.ParameterSection.ParameterRowBinder,
    val propertyId: String
) : () -> Unit {

    override fun invoke() {
        EditFragment.ParameterSection.ParameterRowBinder.refreshRow(fragment, parameter, section, valueView, rowView, binder, propertyId)
        // The animation is written into the ref's element rather than returned, because invoke
        // returns Unit, so code holding the same ref reads it from there.
        anim.element = EditFragmentHelper.startAnimation(fragment)
        EditFragment.setNotifyDisabled(fragment, true)
    }
}
