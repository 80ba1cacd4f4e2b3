/*
 * Retry button handler for a failed shared-project download. It closes the dialog and reruns
 * downloadAndImportPackagedProject with the channel, ids, package info, storage reference and
 * completion callback captured at construction.
 */
package app.project.share

import android.app.Activity
import android.content.DialogInterface

import com.prinovo.app.motion.activities.projectlist.RequestProjectDownloadRequest
import com.prinovo.app.motion.activities.projectlist.RequestProjectDownloadResponse
import com.prinovo.app.motion.activities.projectlist.SharedProjectPackageInfo

import app.core.TypedRequestChannel
import app.export.ProjectImportResult

import kotlin.jvm.internal.Ref

internal class RetryDownloadClickListener(private val retried: Ref.BooleanRef, private val activity: Activity
								, private val channel: TypedRequestChannel<RequestProjectDownloadRequest, RequestProjectDownloadResponse>
								, private val uid: String, private val projectId: String, private val info: SharedProjectPackageInfo
								, private val storageRef: com.google.firebase.storage.StorageReference, private val onImported: (ProjectImportResult) -> Unit)
	: DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
		// The same retried BooleanRef object is handed on, so any value the call stores in it is
		// seen by every other holder of that ref; openOnSuccess is false on this path.
		downloadAndImportPackagedProject(retried, activity, channel, uid, projectId, info, storageRef, onImported, openOnSuccess = false)
	}
}
