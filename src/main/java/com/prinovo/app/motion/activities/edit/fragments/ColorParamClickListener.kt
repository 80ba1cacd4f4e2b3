/*
 * Click handler for a color parameter's row. A tap anywhere on the row only selects it, passing
 * the fragment, parameter, holder, label and row it captured at construction to
 * ParamRowBinder.selectRow.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.activities.edit.fragments.EditFragment2.ParamItemHolder
import com.prinovo.app.motion.activities.edit.fragments.EditFragment2.ParamItemHolder.ParamRowBinder
import com.prinovo.app.motion.scene.userparam.UserParameter

internal class ColorParamClickListener(private val fragment: EditFragment2, private val parameter: UserParameter, private val holder: ParamItemHolder, private val textView: TextView, private val row: View) : View.OnClickListener {
		override fun onClick(view: View) {
			ParamRowBinder.selectRow(fragment, parameter, holder, textView, row)
		}
	}
