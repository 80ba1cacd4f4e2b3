/*
 * Handles a resolved short dynamic link by rewriting its host and then registering the package via
 * ProjectShareUploadCallback.registerPackage, with the rewritten URL as the final argument. All
 * other constructor values pass through untouched, in the same order that
 * DynamicLinkFailureListener uses. Either outcome of the link request therefore ends in the same
 * registration call.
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
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.ShortDynamicLink
import java.io.File

class DynamicLinkSuccessListener(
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
) : OnSuccessListener<ShortDynamicLink> {
    fun onLinkResolved(result: ShortDynamicLink) {
        var shareUrl =
            result
                .shortLink
                .toString()
        // Rewrite the short-link host to the canonical share host
        val convertedShareUrl =
            shareUrl.replace("https://projects.page.example/", "https://projects.example/")
        // Registration receives convertedShareUrl, the host-rewritten link, as its last argument.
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
            convertedShareUrl
        )
    }

    override fun onSuccess(result: ShortDynamicLink) {
        onLinkResolved(result)
    }
}
