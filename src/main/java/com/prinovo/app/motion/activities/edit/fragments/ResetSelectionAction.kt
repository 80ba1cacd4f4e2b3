/*
 * Finishes the current drag session before swapping in GestureState.IdleGestureState, then clears
 * notifyDisabled so notifications resume.
 */
package com.prinovo.app.motion.activities.edit.fragments

import dialogs.ProgressDialogs as GestureState

class ResetSelectionAction(private val fragment: EditFragment) : () -> Unit {
    override fun invoke() {
        fragment.dragSession.finish()
        fragment.dragSession = GestureState.IdleGestureState
        fragment.notifyDisabled = false
    }
}
