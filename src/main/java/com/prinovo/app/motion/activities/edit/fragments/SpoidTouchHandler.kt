/*
 * Switches the scene holder's edit mode while the spoid on the color picker is touched. Touch
 * start selects editmode_spoid_drag and touch end returns to editmode_spoid. Moves, abort and done
 * do nothing.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.activities.edit.widgets.ColorPickerWidget
import com.prinovo.motioz.R
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import app.net.logDebug

class SpoidTouchHandler(
    private val fragment: EffectsFragment
) : ColorPickerWidget.OnSpoidEventListener {

    override fun onSpoidTouchStart() {
        logDebug(this) { "SPOID: OnTouchStart" }
        // Without a scene holder nothing happens; otherwise editEnv is replaced by a copy made
        // from the current one with the drag mode id.
        EditFragmentHelper.sceneHolder(fragment)?.let { holder -> EditFragmentHelper.sceneHolder(fragment)?.editEnv = holder.editEnv.copy(R.id.editmode_spoid_drag) }
    }

    override fun onSpoidTouchEnd() {
        logDebug(this) { "SPOID: OnTouchEnd" }
        EditFragmentHelper.sceneHolder(fragment)?.let { holder -> EditFragmentHelper.sceneHolder(fragment)?.editEnv = holder.editEnv.copy(R.id.editmode_spoid) }
    }

    /**
     * Only touch start and touch end change the mode.
     */
    override fun onSpoidMove() {
    }

    fun onSpoidAbort() {

    }

    fun onSpoidDone() {

    }


}
