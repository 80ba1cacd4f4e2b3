/*
 * Dismisses the dialog on click; holding no state, one instance serves every dialog.
 */
package app.project.share

import android.content.DialogInterface

internal object DismissDialogClickListener : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
	}
}
