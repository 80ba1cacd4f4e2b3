/*
 * Callable action with the same steps as EnableParamAction: it refreshes the edit target from
 * EditFragmentHelper, then enables parameter editing.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper

internal class ReenableParamAction(private val fragment: EditFragment2) : Function0<Unit> {
		override fun invoke() {
			fragment.setEditTarget(EditFragmentHelper.currentEditTarget(fragment))
			fragment.setParamEnabled(true)
		}
	}
