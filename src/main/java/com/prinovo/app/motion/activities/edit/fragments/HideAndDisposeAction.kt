/*
 * Stops the animation held in the ref when one is there, then sets the fragment's notify-disabled
 * flag back to false.
 */
package com.prinovo.app.motion.activities.edit.fragments

import dialogs.ProgressDialogs.ActiveAnimation
import kotlin.jvm.internal.Ref

internal class HideAndDisposeAction(
    val anim: Ref.ObjectRef<ActiveAnimation?>,
    val fragment: EditFragment
) : () -> Unit {

    override fun invoke() {
        val activeAnimation = anim.element
        if (activeAnimation != null) {
            activeAnimation.stop()
        }
        // The flag is cleared even when the ref holds null.
        EditFragment.setNotifyDisabled(fragment, false)
    }
}
