/*
 * Dialog button handler that dismisses the clicked dialog, whichever button fired.
 */
package app.project.share

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
