/*
 * Closing callback paired with ShowPopupAction: it stops the animation held in the shared
 * reference, if one is there, and turns fragment notifications back on.
 */
package com.prinovo.app.motion.activities.edit.fragments

import dialogs.ProgressDialogs
import kotlin.jvm.internal.Ref

internal class HidePopupAction(
    private val animationRef: Ref.ObjectRef<ProgressDialogs.ActiveAnimation?>,
    private val fragment: EditFragment
): () -> Unit {
    override fun invoke() {
        animationRef.element?.let { it.stop() }
        EditFragment.setNotifyDisabled(fragment, false)
    }

}
