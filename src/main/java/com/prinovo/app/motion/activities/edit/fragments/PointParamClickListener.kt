/*
 * Click handler for a 2D point parameter. It reads the point at the current keyframe time, marks
 * the first label active and the second inactive, and loads the point's x into the spinner with
 * the given needle color.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.activities.edit.fragments.EditFragment2.ParamItemHolder
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.widget.ValueSpinner
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import kotlin.math.roundToInt

internal class PointParamClickListener(private val holder: ParamItemHolder, private val parameter: UserParameter, private val fragment: EditFragment2, private val firstLabel: TextView, private val secondLabel: TextView, private val spinner: ValueSpinner, private val needleColor: Int) : View.OnClickListener {
		override fun onClick(view: View) {
			// Falls back to the parameter's default when the holder has no entry for this name or
			// no vec2D value; the cast then throws if the parameter is not a Point.
			var point = holder.keyableValues()[parameter.name]?.vec2DValue?.valueAtTime(EditFragmentHelper.keyframeTime(fragment)) ?: (parameter as UserParameter.Point).defaultValue
			firstLabel.setActivated(true)
			secondLabel.setActivated(false)
			spinner.needleColor = needleColor
			// roundToInt rounds halves up, so x = 12.5 shows 13 and x = -12.5 shows -12.
			spinner.value = point.x.roundToInt()
			spinner.invalidate()
		}
	}
