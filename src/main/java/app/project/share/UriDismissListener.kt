/*
 * Calls clearUri with the Uri it was built with whenever its dialog is dismissed.
 */
package app.project.share

import android.content.DialogInterface
import android.net.Uri

internal class UriDismissListener(private val uri: Uri) : DialogInterface.OnDismissListener {
	override fun onDismiss(dialog: DialogInterface) {
		clearUri(uri)
	}
}
