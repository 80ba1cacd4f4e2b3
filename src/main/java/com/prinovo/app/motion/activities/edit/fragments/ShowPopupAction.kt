/*
 * Opening callback for a parameter popup. It syncs the row's views to the model value, then starts
 * an animation and stores its handle in the shared reference, then turns off fragment
 * notifications. HidePopupAction reads the same Ref to stop that animation and turn notifications
 * back on, so both actions must be given one Ref instance.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.activities.edit.fragments.EditFragment.ParameterSection as UserParameterSection
import com.prinovo.app.motion.activities.edit.fragments.EditFragment.ParameterSection.ParameterRowBinder
import com.prinovo.app.motion.scene.userparam.UserParameter
import dialogs.ProgressDialogs
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import kotlin.jvm.internal.Ref

internal class ShowPopupAction(
    private val animationRef: Ref.ObjectRef<ProgressDialogs.ActiveAnimation?>,
    private val fragment: EditFragment,
    private val parameter: UserParameter,
    private val section: UserParameterSection,
    private val textView: TextView,
    private val view: View,
    private val binder: ParameterRowBinder,
    private val label: String
): () -> Unit {
    override fun invoke() {
        // The sync runs before notifications are turned off.
        ParameterRowBinder.syncInitialViewToModelValue(fragment, parameter, section, textView, view, binder, label)
        animationRef.element = EditFragmentHelper.createAnimation(fragment)
        // Notifications stay off until HidePopupAction runs.
        EditFragment.setNotifyDisabled(fragment, true)
    }
}
