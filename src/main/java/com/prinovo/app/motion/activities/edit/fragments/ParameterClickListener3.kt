/*
 * A click listener that ignores the clicked view and only calls ParameterRowBinder.refreshRow with
 * the fragment, parameter, section, row views, binder and property id captured at construction.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.scene.userparam.UserParameter

internal class ParameterClickListener3(
    val fragment: EditFragment,
    val parameter: UserParameter,
    val section: EditFragment.ParameterSection,
    val valueView: TextView,
    val rowView: View,
    val binder: EditFragment.ParameterSection.ParameterRowBinder,
    val propertyId: String
) : View.OnClickListener {

    override fun onClick(view: View) {
        EditFragment.ParameterSection.ParameterRowBinder.refreshRow(fragment, parameter, section, valueView, rowView, binder, propertyId)
    }
}
