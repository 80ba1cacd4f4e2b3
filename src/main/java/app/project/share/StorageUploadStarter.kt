/*
 * Starts the storage upload of the zipped project package once an earlier task succeeds, unless
 * the shared cancelled flag was set first. It publishes a cancel action for the running upload
 * through pendingCancel and closes the file stream when the upload ends in any way. It reports
 * failures to onError, drives the progress dialog, and passes success on to
 * ProjectShareUploadCallback along with the sharing arguments.
 */
package app.project.share

import android.app.Activity
import android.app.ProgressDialog
import app.core.TypedRequestChannel
import app.export.ProjectInfo
import com.prinovo.app.motion.activities.projectlist.RegisterAMProjectPackageRequest
import com.prinovo.app.motion.activities.projectlist.RegisterAMProjectPackageResponse
import com.prinovo.app.motion.activities.projectlist.SharedProjectPackageInfo
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.google.android.gms.tasks.OnSuccessListener
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * bytesUploadedInPreviousFiles and projectSize feed the progress bar so it can span several files.
 * The other values go unchanged to ProjectShareUploadCallback.
 */
internal class StorageUploadStarter(
    private val cancelled: Ref.BooleanRef,
    private val projectRef: StorageReference,
    private val zipFile: File,
    private val pendingCancel: Ref.ObjectRef<() -> Unit>,
    private val onError: (Throwable) -> Unit,
    private val dialog: ProgressDialog,
    private val ownerId: String,
    private val projectId: String,
    private val registerPackage: TypedRequestChannel<RegisterAMProjectPackageRequest, RegisterAMProjectPackageResponse>,
    private val registerPackageReq: SharedProjectPackageInfo,
    private val functions: FirebaseFunctions,
    private val packageSize: Long,
    private val notificationKey: String,
    private val activity: Activity,
    private val projects: List<ProjectInfo>,
    private val shareContext: ProjectShareContext,
    private val projectSize: Long,
    private val bytesUploadedInPreviousFiles: Int
) : OnSuccessListener<UploadTask.TaskSnapshot?> {
    fun startUpload(snapshot: UploadTask.TaskSnapshot?) {
        // A cancel requested before this point keeps the upload from starting at all.
        if (cancelled.element) return
        val zipStream = zipFile.inputStream()
        val uploadTask = projectRef.putStream(zipStream)
        // Until the upload succeeds, calling pendingCancel cancels this task;
        // ProjectShareUploadCallback later swaps in a no-op.
        pendingCancel.element = { uploadTask.cancel() }
        uploadTask.addOnFailureListener(ExceptionCallbackListener(onError))
        // Complete listeners run for every outcome, so the stream is closed on success, failure or
        // cancellation alike.
        uploadTask.addOnCompleteListener { zipStream.close() }
        uploadTask.addOnSuccessListener(
            ProjectShareUploadCallback(
                pendingCancel,
                dialog,
                ownerId,
                projectId,
                registerPackage,
                registerPackageReq,
                zipFile,
                onError,
                functions,
                packageSize,
                notificationKey,
                activity,
                projects,
                shareContext
            )
        )
        uploadTask.addOnProgressListener(
            UploadProgressListener(projectSize, dialog, bytesUploadedInPreviousFiles)
        )
    }

    override fun onSuccess(snapshot: UploadTask.TaskSnapshot?) = startUpload(snapshot)
}
