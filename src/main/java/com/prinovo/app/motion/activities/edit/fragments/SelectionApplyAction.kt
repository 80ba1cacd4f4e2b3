package com.prinovo.app.motion.activities.edit.fragments

import sceneutil.createDragSession

/**
 * Opens a drag session and turns off notifications; ResetSelectionAction undoes both.
 */
class SelectionApplyAction(private val fragment: EditFragment) : () -> Unit {
    override fun invoke() {
        fragment.dragSession = fragment.createDragSession()
        fragment.notifyDisabled = true
    }
}
