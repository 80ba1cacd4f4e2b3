/*
 * Switches the scene holder's edit mode while the color picker's spoid is in use. Touch start sets
 * editmode_spoid_drag and touch end sets editmode_spoid, each by copying the previous editEnv with
 * the new mode. If no scene holder is found, both calls only log.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.activities.edit.widgets.ColorPickerWidget
import com.prinovo.motioz.R
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import app.net.logDebug
import androidx.fragment.app.Fragment

class SpoidEventListener(private val fragment: Fragment) : ColorPickerWidget.OnSpoidEventListener {
		override fun onSpoidTouchStart() {
			logDebug(this) { "SPOID: OnTouchStart" }
			val prevHolder = EditFragmentHelper.getSceneHolder(fragment)
			if (prevHolder != null) {
				// Only the edit environment is replaced; the scene itself is left as it was.
				EditFragmentHelper.getSceneHolder(fragment)?.editEnv = prevHolder.editEnv.copy(R.id.editmode_spoid_drag)
			}
		}
		/**
		 * Moves leave the edit mode unchanged.
		 */
		override fun onSpoidMove() {
		}
		override fun onSpoidTouchEnd() {
			logDebug(this) { "SPOID: OnTouchEnd" }
			val prevHolder = EditFragmentHelper.getSceneHolder(fragment)
			if (prevHolder != null) {
				EditFragmentHelper.getSceneHolder(fragment)?.editEnv = prevHolder.editEnv.copy(R.id.editmode_spoid)
			}
		}
	}
