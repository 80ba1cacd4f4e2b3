package com.prinovo.app.motion.activities

import android.content.DialogInterface

/**
 * Dialog click listener that simply dismisses the supplied dialog.
 */
object DismissDialogListener : DialogInterface.OnClickListener {
    /**
     * The button index is ignored; every button only dismisses.
     */
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
