/*
 * Hands its stored Uri to clearUri each time its dialog is dismissed, by any means.
 */
package app.project.share

import android.content.DialogInterface
import android.net.Uri

internal class DeleteUriDismissListener(private val uri: Uri) : DialogInterface.OnDismissListener {
	override fun onDismiss(dialog: DialogInterface) {
		clearUri(uri)
	}
}
