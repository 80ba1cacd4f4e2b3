/*
 * Stateless click handler that dismisses the clicked dialog, whichever button fired.
 */
package app.project.share

import android.content.DialogInterface

internal object ConfirmDismissClickListener : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
	}
}
