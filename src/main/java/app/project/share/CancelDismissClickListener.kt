/*
 * Dismisses the dialog whose button was clicked, ignoring which button index arrives.
 */
package app.project.share

import android.content.DialogInterface

internal object CancelDismissClickListener : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
	}
}
