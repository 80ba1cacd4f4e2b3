/*
 * Dialog button listener that dismisses the dialog, whichever button was pressed.
 */
package app.motion.ui

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
