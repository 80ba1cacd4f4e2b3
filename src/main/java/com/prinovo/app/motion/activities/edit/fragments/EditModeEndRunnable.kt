/*
 * Undoes what EditModeStartAction sets up: it stops the animation held in the shared reference (if
 * any), re-enables the fragment's notifications and resets the scene holder's edit mode to 0.
 */
package com.prinovo.app.motion.activities.edit.fragments

import dialogs.ProgressDialogs
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import kotlin.jvm.internal.Ref

internal class EditModeEndRunnable(val animation: Ref.ObjectRef<ProgressDialogs.ActiveAnimation?>, val fragment: EffectsFragment):
        Runnable {
    override fun run() {
        animation.element?.stop()
        fragment.isNotifyDisabled = false
        EditFragmentHelper.getSceneHolder(fragment)?.editMode = 0

    }
}
