/*
 * Handles failure of a short-dynamic-link request without aborting the share. It still registers
 * the package through ProjectShareUploadCallback.registerPackage, passing every captured
 * constructor value unchanged and the shareUrl supplied at construction as the link. The exception
 * itself is not passed on. DynamicLinkSuccessListener makes the same call with a URL taken from
 * the resolved link, so both outcomes reach one registration step.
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
import com.google.android.gms.tasks.OnFailureListener
import java.io.File

class DynamicLinkFailureListener(
    private val shareUrl: String,
    private val channel: TypedRequestChannel<RegisterAMProjectPackageRequest, RegisterAMProjectPackageResponse>,
    private val packageInfo: SharedProjectPackageInfo,
    private val contentSignature: String,
    private val zipFile: File,
    private val onError: (Throwable) -> Unit,
    private val functions: FirebaseFunctions,
    private val functionName: String,
    private val mediaSize: Long,
    private val projectName: String,
    private val activity: Activity,
    private val dialog: ProgressDialog,
    private val projectInfos: List<ProjectInfo>,
    private val ctx: ProjectShareContext
) : OnFailureListener {
    /**
     * Argument order must match registerPackage's parameter list. shareUrl goes last, so
     * registration continues with the caller's URL instead of a short link, and onError receives
     * nothing about this link failure.
     */
    override fun onFailure(e: Exception) {
        ProjectShareUploadCallback.registerPackage(
            channel,
            packageInfo,
            contentSignature,
            zipFile,
            onError,
            functions,
            functionName,
            mediaSize,
            projectName,
            activity,
            dialog,
            projectInfos,
            ctx,
            shareUrl
        )
    }
}
