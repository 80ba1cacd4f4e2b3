/*
 * Starts a session through EditFragmentHelper.startSession and sets notifyDisabled, which
 * ResetSelectionAction later clears.
 */
package com.prinovo.app.motion.activities.edit.fragments


class SelectionApplyAction(private val fragment: EditFragment) : () -> Unit {
    override fun invoke() {
        fragment.dragSession = EditFragmentHelper.startSession(fragment)
        fragment.notifyDisabled = true
    }
}
