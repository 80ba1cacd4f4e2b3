/*
 * Stateless click listener that closes whichever dialog it is attached to, ignoring which button
 * was pressed.
 */
package com.prinovo.app.motion.activities

import android.content.DialogInterface

@Suppress("OVERRIDE_BY_INLINE")
internal object CloseDialogListener : DialogInterface.OnClickListener {



    override inline fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
