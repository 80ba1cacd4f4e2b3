/*
 * Ends a busy phase: stops the progress animation held in the shared reference, if one was stored,
 * and then clears the fragment's busy flag.
 */
package com.prinovo.app.motion.activities.edit.fragments

import kotlin.jvm.internal.Ref
import dialogs.ProgressDialogs

internal class ParamHideLambda(private val progressRef: Ref.ObjectRef<ProgressDialogs.ActiveAnimation>, private val fragment: ParamEditFragment) : () -> Unit {
    override operator fun invoke() {
        (this.progressRef.element as ProgressDialogs.ActiveAnimation?)?.stop()
        ParamEditFragment.setBusy(this.fragment, false)
    }
}
