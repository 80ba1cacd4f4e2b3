/*
 * Adapts a plain lambda to a dialog dismiss listener, running it on every dismissal and ignoring
 * the dialog.
 */
package com.prinovo.app.motion.activities

import android.content.DialogInterface

internal class ActionOnDismissListener(private val action: () -> Unit) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        action()
    }
}
