/*
 * Handles the server's reply to a package-ID request and drives the share upload that follows.
 * With a valid ID it uploads four thumbnails into a storage folder keyed by user and package, then
 * fetches their download URLs. It builds a SharedProjectPackageInfo record and uploads it as JSON,
 * then hands the remaining work to StorageUploadStarter once that upload succeeds. Each
 * asynchronous step first checks the shared cancelled flag. cancelRef is swapped at every stage so
 * the caller's cancel action stops whatever is currently running, and onFailure is passed along to
 * each stage.
 */
package app.project.share

import android.app.Activity
import android.app.ProgressDialog
import app.core.MoshiProvider
import app.core.TypedRequestChannel
import app.export.ProjectInfo
import app.net.logDebug
import com.prinovo.app.motion.activities.projectlist.ProjectPackageIDResponse
import com.prinovo.app.motion.activities.projectlist.RegisterAMProjectPackageRequest
import com.prinovo.app.motion.activities.projectlist.RegisterAMProjectPackageResponse
import com.prinovo.app.motion.activities.projectlist.SharedProjectInfo
import com.prinovo.app.motion.activities.projectlist.SharedProjectPackageInfo
import com.prinovo.app.motion.scene.SceneType
import com.google.firebase.Timestamp
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import kotlin.jvm.internal.Ref
import java.io.File

/**
 * cancelRef and cancelled are holders shared with the caller. This class writes the current cancel
 * action into cancelRef and reads cancelled before each continuation, so both must be the same
 * objects the cancel path uses.
 */
internal class PackageLinkResultHandler(
    private val activity: Activity,
    private val onFailure: (Throwable) -> Unit,
    private val userId: String,
    private val thumbnails: ThumbnailSet,
    private val projectSize: Long,
    private val cancelRef: Ref.ObjectRef<() -> Unit>,
    private val dialog: ProgressDialog,
    private val cancelled: Ref.BooleanRef,
    private val projectName: String,
    private val projectCount: Int,
    private val projects: List<ProjectInfo>,
    private val sharedUsers: Set<String>,
    private val versionCode: Int,
    private val file: File,
    private val requestChannel: TypedRequestChannel<RegisterAMProjectPackageRequest, RegisterAMProjectPackageResponse>,
    private val functions: FirebaseFunctions,
    private val packageName: String,
    private val context: ProjectShareContext,
) : Function1<Result<Any?>, Unit> {
        /**
         * Expects a success value of type ProjectPackageIDResponse, because the cast throws for
         * any other type. A failed Result goes straight to onFailure.
         */
        override fun invoke(it: Result<Any?>) {
            logDebug(activity) { "MakeProjectIDResult: ${it.isSuccess} ${if (it.isFailure) it.exceptionOrNull()?.message else "" }" }
            if (it.isSuccess) {
                val rval = it.getOrThrow() as ProjectPackageIDResponse
                // Both conditions are required: a "success" reply without packageId takes the
                // error branch below.
                if (rval.result == "success" && rval.packageId != null) {
                    val baseSize = projectSize
                    val packageId = rval.packageId

                    val storage = FirebaseStorage.getInstance()
                    // All files for one package are stored under share/u/<userId>/p/<packageId>.
                    val storageref = storage.reference.child("share").child("u").child(userId).child("p").child(packageId)

                    val ref = storageref.child("projectfiles.zip")
                    val metaRef = storageref.child("meta.json")
                    val thumbLargeRef = storageref.child("thumb-large.jpg")
                    val thumbMedRef = storageref.child("thumb-med.jpg")
                    val thumbSmallRef = storageref.child("thumb-small.jpg")
                    val thumbTinyRef = storageref.child("thumb-tiny.jpg")

                    logDebug(activity) { "FBS Upload path: ${ref.path}" }

                    // Example: 200,000 bytes of thumbnails plus a 5,000,000-byte project gives
                    // uploadTotalSize 5,200,000, which the progress bar uses as its full range.
                    val uploadThumbTotalSize =
                        thumbnails.large.size + thumbnails.medium.size + thumbnails.small.size + thumbnails.tiny.size
                    val uploadTotalSize = uploadThumbTotalSize + baseSize

                    val thumbUpload1 = thumbLargeRef.putBytes(thumbnails.large)
                    val thumbUpload2 = thumbMedRef.putBytes(thumbnails.medium)
                    val thumbUpload3 = thumbSmallRef.putBytes(thumbnails.small)
                    // Immediately after these four uploads start, cancelRef is replaced with an
                    // action that cancels all four. StoredCallbackInvoker picks that up, because
                    // it reads the holder at call time.
                    val thumbUpload4 = thumbTinyRef.putBytes(thumbnails.tiny)

                    // Cancel function
                    cancelRef.element = {
                        thumbUpload1.cancel()
                        thumbUpload2.cancel()
                        thumbUpload3.cancel()
                        thumbUpload4.cancel()
                    }

                    // ProgressDialog takes Int max and progress, so totals of 1 MiB or more are
                    // divided by 4095. For example, 10,485,760 bytes gives max 2560, and 5,242,880
                    // transferred bytes shows as 1280. Smaller totals are shown in raw bytes.
                    val progressCB: (Long, Long) -> Unit = { transferred, total ->
                        val localScaleFactor = if (uploadTotalSize < 1024L * 1024L) {
                            // If file is small, don't scale
                            1L
                        } else {
                            4095L
                        }
                        dialog.max = (uploadTotalSize / localScaleFactor).toInt()
                        dialog.progress = (transferred / localScaleFactor).toInt()
                    }
                    // observeUploads receives the four thumbnail tasks together with the progress
                    // and failure callbacks, and the onSuccess continuation drives every later
                    // step.
                    observeUploads(
                        arrayOf(thumbUpload1, thumbUpload2, thumbUpload3, thumbUpload4),
                        progressCB,
                        onFailure,
                        onSuccess = {
                            if (!cancelled.element) {
                                // The thumbnail tasks are finished, so the cancel action becomes a
                                // no-op until the metadata upload installs its own.
                                cancelRef.element = {}
                                // The URLs are destructured by position, so the ref list must keep
                                // the order large, medium, small, tiny to match the four
                                // variables.
                                getDownloadUrls(
                                    listOf(
                                        thumbLargeRef,
                                        thumbMedRef,
                                        thumbSmallRef,
                                        thumbTinyRef
                                    ), onFailure
                                ) { (largeThumbUrl, medThumbUrl, smallThumbUrl, tinyThumbUrl) ->
                                    if (!cancelled.element) {

                                        // Example: projectName "Trip", projectCount 3, and three
                                        // projects whose first is titled "Beach" give "Trip (3)"
                                        // and "Beach (+2)". A single project gives just "Beach".
                                        val packageTitle = "${projectName} (${projectCount})"
                                        val titleExtra = if (projects.size > 1) " (+${projects.size-1})" else ""
                                        // projects must be non-empty, because first() throws on an
                                        // empty list.
                                        val mainProjectTitle = "${projects.first().title}$titleExtra"
                                        // Every argument except projects is positional, so their
                                        // order must follow the SharedProjectPackageInfo
                                        // constructor. The thumbnail URLs, shared user IDs,
                                        // versionCode, project size and current time are all
                                        // recorded here.
                                        val meta = SharedProjectPackageInfo(
                                            573,
                                            "4.0.3",
                                            packageTitle,
                                            "android",
                                            sharedUsers.toList(),
                                            versionCode,
                                            mainProjectTitle,
                                            largeThumbUrl,
                                            medThumbUrl,
                                            smallThumbUrl,
                                            tinyThumbUrl,
                                            activity.packageName,
                                            null,
                                            Timestamp.now(),
                                            baseSize,
                                            null,
                                            projects =
                                            projects.map {
                                                // Each ProjectInfo keeps its title and file size and
                                                // turns its scene type into a lowercase string.
                                                SharedProjectInfo(
                                                    it.title,
                                                    it.fileSize,
                                                    when(it.type) {
                                                        // This when is used as an expression, so a new
                                                        // SceneType value needs its own branch here.
                                                        SceneType.SCENE -> "scene"
                                                        SceneType.ELEMENT -> "element"
                                                    }
                                                )
                                            }
                                        )

                                        // The record is serialized with the shared Moshi instance
                                        // and uploaded as UTF-8 JSON to meta.json.
                                        val moshi = MoshiProvider.moshi()
                                        val adapter = moshi.adapter(SharedProjectPackageInfo::class.java)
                                        val json = adapter.toJson(meta)
                                        val uploadTask = metaRef.putBytes(json.toByteArray(Charsets.UTF_8))
                                        // From this point the cancel action stops the metadata
                                        // upload instead.
                                        cancelRef.element =
                                            StorageTaskStopAction(
                                                uploadTask
                                            )

                                        // StorageUploadStarter takes over only after meta.json
                                        // succeeds. It receives the projectfiles.zip ref, the
                                        // local file, the same cancel holders, the metadata and
                                        // both size totals.
                                        val mainTask = uploadTask.addOnSuccessListener(
                                            StorageUploadStarter(
                                                cancelled, ref, file, cancelRef, onFailure, dialog, userId, packageId, requestChannel, meta, functions, baseSize,
                                                packageName, activity, projects, context, uploadTotalSize, uploadThumbTotalSize
                                            )
                                        )
                                        // A failed metadata upload reaches onFailure through
                                        // UploadFailureListener.
                                        mainTask.addOnFailureListener(UploadFailureListener(onFailure))
                                    }
                                }
                            }

                        })


                } else {
                    // Uses the server's message first, then its error code, then a fixed fallback.
                    val errmsg = rval.errorMessage ?: rval.errorCode ?: "Unknown Server Error"
                    onFailure(Exception(errmsg))
                }
            } else {
                // Keeps the original exception when the Result carries one.
                onFailure(it.exceptionOrNull() ?: Exception("Failed to generate link"))
            }
        }
    }
