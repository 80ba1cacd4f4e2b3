/*
 * Callable action with the same steps as DisableParamAction: it stops the current gesture,
 * switches to the idle gesture state, then disables parameter editing.
 */
package com.prinovo.app.motion.activities.edit.fragments

import dialogs.ProgressDialogs

internal class ResetParamAction(private val fragment: EditFragment2) : Function0<Unit> {
		override fun invoke() {
			fragment.getGestureState().stop()
			fragment.setGestureState(ProgressDialogs.IdleGestureState)
			fragment.setParamEnabled(false)
		}
	}
