/*
 * Dialog click listener that dismisses the dialog, whichever button was pressed.
 */
package com.prinovo.app.motion.activities

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
