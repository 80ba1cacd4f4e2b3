/*
 * Closes the dialog on any button click; the which index is ignored.
 */
package app.project.share

import android.content.DialogInterface

internal object CloseDialogClickListener : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
	}
}
