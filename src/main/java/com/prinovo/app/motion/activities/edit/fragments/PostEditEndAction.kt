/*
 * Callback that posts an EditModeEndRunnable to the spinner, so edit mode ends on a later pass of
 * the UI thread rather than inside this call.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.widget.ValueSpinner
import kotlin.jvm.internal.Ref
import dialogs.ProgressDialogs

internal class PostEditEndAction(val spinner: ValueSpinner, val animation: Ref.ObjectRef<ProgressDialogs.ActiveAnimation?>, val fragment: EffectsFragment):
        () -> Unit
{
    override fun invoke() {
        spinner.post(EditModeEndRunnable(animation, fragment))
    }
}
