/*
 * Builds a click listener that rebinds a parameter panel on every click.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.scene.userparam.UserParameter

/**
 * Each click passes the captured arguments unchanged to ParamPanel.bindParam; the clicked view is
 * ignored and may be null.
 */
internal fun ParamClickListener(fragment: ParamEditFragment, parameter: UserParameter, editor: ParamEditFragment.ParamEditor?, nameView: TextView, itemView: View?, name: String?) = object : View.OnClickListener {
    override fun onClick(view: View?) {
        ParamEditFragment.ParamEditor.ParamPanel.bindParam(fragment, parameter, editor, nameView, itemView, name)
    }
}
