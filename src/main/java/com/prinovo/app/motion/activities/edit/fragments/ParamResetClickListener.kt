/*
 * Forwards a click on a parameter row's reset control to ParameterRowBinder.resetParameter,
 * passing every value captured at construction unchanged; the listener keeps no state of its own.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.scene.userparam.UserParameter

class ParamResetClickListener(
        private val fragment: EditFragment,
        private val parameter: UserParameter,
        private val section: EditFragment.ParameterSection,
        private val textView: TextView,
        private val rowView: View,
        private val holder: EditFragment.ParameterSection.ParameterRowBinder,
        private val string: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        EditFragment.ParameterSection.ParameterRowBinder.resetParameter(fragment, parameter, section, textView, rowView, holder, string)
    }
}
