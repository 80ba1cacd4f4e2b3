package app.project.share

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import app.account.billing.AccountManager
import app.core.ContextProvider
import app.core.ProjectFiles
import app.core.TypedRequestChannel
import app.export.ProjectImportResult
import app.export.ProjectInfo
import app.export.ScenePackager
import app.export.readProjectInfo
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.prinovo.app.motion.activities.EditActivity
import com.prinovo.app.motion.activities.formatByteSize
import com.prinovo.app.motion.activities.projectlist.LinkMetadataRequest
import com.prinovo.app.motion.activities.projectlist.LinkMetadataResponse
import com.prinovo.app.motion.activities.projectlist.RequestProjectDownloadRequest
import com.prinovo.app.motion.activities.projectlist.RequestProjectDownloadResponse
import com.prinovo.app.motion.activities.projectlist.SharedProjectPackageInfo
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.motioz.R
import kotlin.jvm.internal.Ref

/** The projects picked for sharing (by id) and the activity they were picked in. */
class PcvModel(val activity: Activity, private val projectIds: List<String>) {
    fun resolveProjectList(): List<ProjectInfo> =
        projectIds.map { ProjectFiles.projectFile(activity, it) }.filter { it.isFile }.map(::readProjectInfo)
}

/** What a share needs after the upload: the picked projects and where they were picked. */
class ProjectShareContext(val pcvModel: PcvModel, val projects: List<ProjectInfo>, val activity: Activity)

/** The JPEG thumbnails uploaded beside a package, largest first. */
class ThumbnailSet(val large: ByteArray, val medium: ByteArray, val small: ByteArray, val tiny: ByteArray)

/** The side of a project package upload that the screen starting it answers. */
interface PackageUploadCallback {
    val thumbnails: ThumbnailSet
    fun getScenePackager(): ScenePackager
    fun onProjectMissing()
    fun showUploadProgress()
}

/** Share links already made, by the content signature of their package. */
internal val packageLinkCache = mutableMapOf<String, String>()

/** Hashes the projects and their media (ScenePackager.computeHashAsync); [onComplete] runs on the main thread. */
internal fun computePackageContentSig(projects: List<ProjectInfo>, activity: Activity, onComplete: (String) -> Unit) {
    val packager = ScenePackager()
    projects.forEach { packager.addEntry(it.projectId, ProjectFiles.projectFile(activity, it.projectId)) }
    packager.computeHashAsync(ContextProvider { activity }, onComplete)
}

/** The upload's progress dialog: its Cancel marks the upload [cancelled] and runs [cancel]. */
internal fun showProgressDialog(
    activity: Activity,
    message: Ref.ObjectRef<String>,
    cancelled: Ref.BooleanRef,
    dialog: ProgressDialog,
    cancel: () -> Unit
): ProgressDialog = dialog.apply {
    setTitle("Uploading project")
    message.element?.let { setMessage(it) }
    setCancelable(false)
    setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel)) { di, _ ->
        cancelled.element = true
        cancel()
        di.dismiss()
    }
}

/** Shows the share link with a button that sends it on. */
internal fun showShareLinkDialog(
    projects: List<ProjectInfo>,
    activity: Activity,
    context: ProjectShareContext,
    link: String,
    exceedsFreeDownload: Boolean,
    liteVersionAvailable: Boolean,
    packageSize: Long
) {
    var message = link
    if (exceedsFreeDownload && !liteVersionAvailable) {
        message += "\n\n" + activity.getString(R.string.membership_required_for_download_size,
            formatByteSize(AppPreferences.projectPackageFreeUserMaxDownloadSize))
    }
    AlertDialog.Builder(activity)
        .setTitle(if (projects.size > 1) "${projects.first().title} (+${projects.size - 1})" else projects.first().title)
        .setMessage(message)
        .setNegativeButton(R.string.button_ok, DismissDialogListener)
        .setPositiveButton(R.string.share) { _, _ ->
            activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, link)
            }, null))
        }
        .create()
        .show()
}

/**
 * Follows several uploads as one: [progress] gets the bytes sent of all and their total, [onSuccess]
 * runs once when all are done, [onFailure] once for the first that fails.
 */
internal fun observeUploads(
    tasks: Array<UploadTask>,
    progress: (Long, Long) -> Unit,
    onFailure: (Throwable) -> Unit,
    onSuccess: () -> Unit
) {
    val sent = LongArray(tasks.size)
    val total = LongArray(tasks.size)
    var done = 0
    var failed = false
    tasks.forEachIndexed { i, task ->
        task.addOnProgressListener { s ->
            sent[i] = s.bytesTransferred
            total[i] = s.totalByteCount
            progress(sent.sum(), total.sum())
        }
        task.addOnSuccessListener { if (++done == tasks.size && !failed) onSuccess() }
        task.addOnFailureListener { e -> if (!failed) { failed = true; onFailure(e) } }
    }
}

/** The download URLs of [refs], in their order; [onFailure] for the first that has none. */
internal fun getDownloadUrls(refs: List<StorageReference>, onFailure: (Throwable) -> Unit, onSuccess: (List<String>) -> Unit) {
    val urls = arrayOfNulls<String>(refs.size)
    var done = 0
    var failed = false
    refs.forEachIndexed { i, ref ->
        ref.downloadUrl.addOnSuccessListener { uri ->
            urls[i] = uri.toString()
            if (++done == refs.size && !failed) onSuccess(urls.map { it!! })
        }.addOnFailureListener { e -> if (!failed) { failed = true; onFailure(e) } }
    }
}

private fun testMode() = if (AccountManager.isInternalUser()) AppPreferences.acctTestMode else "normal"

/**
 * Asks for the download of the package [projectId] that [uid] shared, downloads its zip from [storageRef]
 * and imports it. A failure offers a retry; [openOnSuccess] opens a single imported project in the
 * editor, a retry ([retried]) never does.
 */
internal fun downloadAndImportPackagedProject(
    retried: Ref.BooleanRef,
    activity: Activity,
    channel: TypedRequestChannel<RequestProjectDownloadRequest, RequestProjectDownloadResponse>,
    uid: String,
    projectId: String,
    info: SharedProjectPackageInfo,
    storageRef: StorageReference,
    onImported: (ProjectImportResult) -> Unit,
    openOnSuccess: Boolean = true
) {
    fun fail(message: String?) {
        retried.element = true
        AlertDialog.Builder(activity)
            .setTitle("Download failed")
            .setMessage(message ?: "")
            .setNegativeButton(android.R.string.cancel, DismissDialogListener)
            .setPositiveButton("Retry", RetryDownloadClickListener(retried, activity, channel, uid, projectId, info, storageRef, onImported))
            .create()
            .show()
    }
    channel.dispatch(RequestProjectDownloadRequest(uid, projectId, info.size, testMode())) { reply ->
        val response = reply.getOrElse { return@dispatch fail(it.message) }
        if (response.result == "membershipRequired") {
            return@dispatch fail(activity.getString(R.string.membership_required_for_download_size,
                formatByteSize(AppPreferences.projectPackageFreeUserMaxDownloadSize)))
        }
        if (response.result != "success") return@dispatch fail(response.errorMessage ?: response.result)
        storageRef.child("projectfiles.zip").downloadUrl
            .addOnSuccessListener { uri ->
                ProjectShareActions.importProject(activity, uri, ImportCompleteAnalyticsLambda(activity, { result ->
                    val open = openOnSuccess && !retried.element && result.importedSceneIds.size == 1
                    onImported(result)
                    if (open) {
                        activity.startActivity(Intent(activity, EditActivity::class.java).apply {
                            putExtra("projectID", result.importedSceneIds.first().toString())
                        })
                    }
                }, uid, projectId, info))
            }
            .addOnFailureListener { fail(it.message) }
    }
}

/** Imports the package [projectId] shared by [uid], as a share link names it: its meta data first, then the download. */
internal fun importSharedPackage(activity: Activity, uid: String, projectId: String, onImported: (ProjectImportResult) -> Unit) {
    val functions = AccountManager.getFirebaseFunctions()
    val metadata = TypedRequestChannel("getProjectMetadata",
        WrappedHttpsCallable<LinkMetadataRequest, LinkMetadataResponse>(functions.getHttpsCallable("getProjectMetadata"), "getProjectMetadata"))
    val download = TypedRequestChannel("requestProjectDownload",
        WrappedHttpsCallable<RequestProjectDownloadRequest, RequestProjectDownloadResponse>(
            functions.getHttpsCallable("requestProjectDownload"), "requestProjectDownload"))
    val storageRef = FirebaseStorage.getInstance().reference.child("share").child("u").child(uid).child("p").child(projectId)
    metadata.dispatch(LinkMetadataRequest(uid, projectId, "android", 573, testMode())) { reply ->
        val info = reply.getOrNull()?.packageInfo
        if (info == null) {
            AlertDialog.Builder(activity)
                .setTitle("Download failed")
                .setMessage(reply.exceptionOrNull()?.message ?: reply.getOrNull()?.result ?: "")
                .setPositiveButton(R.string.button_ok, DismissDialogListener)
                .setOnDismissListener { activity.finish() }
                .create()
                .show()
        } else {
            downloadAndImportPackagedProject(Ref.BooleanRef(), activity, download, uid, projectId, info, storageRef, onImported)
        }
    }
}
