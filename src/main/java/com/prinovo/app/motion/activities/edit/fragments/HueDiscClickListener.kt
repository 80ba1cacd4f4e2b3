package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.activities.edit.fragments.EditFragment2.ParamItemHolder
import com.prinovo.app.motion.activities.edit.fragments.EditFragment2.ParamItemHolder.ParamRowBinder
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.widget.HueDiscView
import com.prinovo.widget.YBiasView

/**
 * All selection work for a hue-disc row, including both labels, the y-bias view and the disc, is
 * delegated to ParamRowBinder.selectHueDisc.
 */
internal class HueDiscClickListener(private val fragment: EditFragment2, private val disc: UserParameter.HueDisc, private val holder: ParamItemHolder, private val firstLabel: TextView, private val row: View, private val yBias: YBiasView, private val hueDisc: HueDiscView, private val secondLabel: TextView) : View.OnClickListener {
		override fun onClick(view: View) {
			ParamRowBinder.selectHueDisc(fragment, disc, holder, firstLabel, row, yBias, hueDisc, secondLabel)
		}
	}
