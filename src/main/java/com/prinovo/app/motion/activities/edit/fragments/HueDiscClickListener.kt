/*
 * Builds the click handler for a hue disc parameter row. The handler holds only the captured views
 * and values and passes all of them to ParamRowBinder.selectHueDisc, which does the selection
 * work.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.activities.edit.fragments.EditFragment2.ParamItemHolder
import com.prinovo.app.motion.activities.edit.fragments.EditFragment2.ParamItemHolder.ParamRowBinder
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.widget.HueDiscView
import com.prinovo.widget.YBiasView

internal fun HueDiscClickListener(fragment: EditFragment2, disc: UserParameter.HueDisc, holder: ParamItemHolder, firstLabel: TextView, row: View, yBias: YBiasView, hueDisc: HueDiscView, secondLabel: TextView) = object : View.OnClickListener {
		override fun onClick(view: View) {
			ParamRowBinder.selectHueDisc(fragment, disc, holder, firstLabel, row, yBias, hueDisc, secondLabel)
		}
	}
