/*
 * Singleton button handler that dismisses the dialog, regardless of which button fired.
 */
package app.project.share

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
	}
}
