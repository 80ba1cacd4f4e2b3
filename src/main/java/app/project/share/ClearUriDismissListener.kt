/*
 * When the dialog is dismissed, passes the Uri captured at construction to clearUri.
 */
package app.project.share

import android.content.DialogInterface
import android.net.Uri

internal class ClearUriDismissListener(private val uri: Uri) : DialogInterface.OnDismissListener {
	override fun onDismiss(dialog: DialogInterface) {
		clearUri(uri)
	}
}
