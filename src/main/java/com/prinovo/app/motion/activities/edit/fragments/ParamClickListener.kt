package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.scene.userparam.UserParameter

/**
 * Binding waits until the click, using the nullable views and name exactly as captured here.
 */
internal class ParamClickListener(private val fragment: ParamEditFragment, private val parameter: UserParameter, private val editor: ParamEditFragment.ParamEditor?, private val nameView: TextView, private val itemView: View?, private val name: String?) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The clicked view is ignored. Binding always uses the values captured at construction.
        ParamEditFragment.ParamEditor.ParamPanel.bindParam(this.fragment, this.parameter, this.editor, this.nameView, this.itemView, this.name)
    }
}
