/*
 * Dialog button listener that closes the dialog whichever button was pressed.
 */
package app.project.share

import android.content.DialogInterface

internal object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dlg: DialogInterface, which: Int) {
        dlg.dismiss()
    }
}
