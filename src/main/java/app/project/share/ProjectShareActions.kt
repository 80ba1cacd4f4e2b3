/*
 * Packages projects for sharing, uploads them, and imports shared packages back into the app. On
 * upload, a content signature of the chosen projects is computed first; a link cached under that
 * signature is shown at once, otherwise the projects are exported into a cache file and a package
 * ID is requested through a typed callable channel. Registration and link handling continue in the
 * result handler. Shared `Ref` cells let the export progress, dialogs and handlers see each
 * other's updates. On import, media listed in the package manifest go to the media folder by hash,
 * then each scene XML is rewritten to point at them and saved under a new id.
 */
package app.project.share

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import app.account.billing.AccountManager
import app.core.ContextProvider
import app.core.ProjectFiles
import app.core.TypedRequestChannel
import app.core.moshi
import app.core.runInBackground
import app.export.ProjectImportResult
import app.net.logDebug
import app.net.logDebugTag
import app.net.logError
import com.prinovo.app.motion.activities.formatByteSize
import com.prinovo.app.motion.activities.projectlist.ProjectPackageIDRequest
import com.prinovo.app.motion.activities.projectlist.ProjectPackageIDResponse
import com.prinovo.app.motion.activities.projectlist.RegisterAMProjectPackageRequest
import com.prinovo.app.motion.activities.projectlist.RegisterAMProjectPackageResponse
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.app.motion.scene.SceneType
import com.prinovo.app.motion.scene.remapMediaUris
import com.prinovo.app.motion.scene.serializer.MalformedSceneException
import com.prinovo.app.motion.scene.serializer.serializeScene
import com.prinovo.app.motion.scene.serializer.unserializeScene
import com.prinovo.app.motion.scene.updateCache
import com.prinovo.motioz.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.functions.HttpsCallableReference
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipFile
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Packages projects and uploads them for sharing.
 */
internal class ProjectShareActions {

    internal class PackageUploader(
    ) {
        internal companion object {
            /**
             * Drives the whole share through nested callbacks: the signature callback, then the
             * export-finished callback, then the package ID request. Only the first resolved
             * project supplies the title; an empty list ends the share through `onProjectMissing`
             * before anything is exported.
             */
            fun upload(pcvModel: PcvModel, callback: PackageUploadCallback) {
                val activity = pcvModel.activity
                // Set up as a horizontal bar from 0 to 100 and handed to the export's progress
                // objects, which report package growth through it.
                val progressDialog = ProgressDialog(activity).apply {
                    isIndeterminate = false
                    max = 100
                    setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                }

                val projects = pcvModel.resolveProjectList()
                val projectFile = projects.firstOrNull()
                val projectName = projectFile?.title ?: "Project"

                if (projectFile == null) {
                    progressDialog.dismiss()
                    callback.onProjectMissing()
                    return
                }

                callback.showUploadProgress()

                val scenePackager = callback.getScenePackager()
                // A company ID is looked up only for a signed-in user with a current Firebase
                // user; a non-null result turns analytics off for this share.
                var companyId: String? = null
                if (AccountManager.isSignedIn()) {
                    val sign = AccountManager.getFirebaseAuth().currentUser
                    if (sign != null) {
                        companyId = AccountManager.getCompanyID(sign.uid)
                    }
                }
                val shareContext = ProjectShareContext(pcvModel, projects, activity)
                val suppressAnalytics = companyId != null

                // Mutable cells shared between the callbacks and helper objects below, so a value
                // set in one place is seen by the others after the enclosing lambdas have been
                // created.
                val pendingLink = Ref.ObjectRef<String>()
                val uploadFinished = Ref.BooleanRef()
                val uploadCancelled = Ref.BooleanRef()

                val functions = AccountManager.getFirebaseFunctions()
                // Both channels use the same Functions instance. The first asks for a package ID
                // here; the second is passed on to the result handler for registering the package.
                val packageIdChannel = TypedRequestChannel(
                    "createProjectPackageID",
                    WrappedHttpsCallable<ProjectPackageIDRequest, ProjectPackageIDResponse>(
                        functions.getHttpsCallable("createProjectPackageID"), "createProjectPackageID")
                )
                val registerChannel = TypedRequestChannel(
                    "registerAMProjectPackageEdit",
                    WrappedHttpsCallable<RegisterAMProjectPackageRequest, RegisterAMProjectPackageResponse>(
                        functions.getHttpsCallable("registerAMProjectPackageEdit"),
                        "registerAMProjectPackageEdit"
                    )
                )
                // The provider always hands back this same activity.
                val contextProvider = ContextProvider { activity }
                // The package always goes to one fixed cache file. Every share overwrites the
                // previous package, also one that a failed share left.
                val packageFile = File(activity.cacheDir, "projectPackageShare.amcp").apply { delete() }

                // The signature is delivered asynchronously and is the key into
                // `packageLinkCache`. The same project content therefore reuses its earlier link,
                // with no export or upload.
                computePackageContentSig(projects, activity) { packageContentSig: String ->
                    logDebug(activity) { "Looking up cached package link" }
                    // The cached entries are walked but nothing is done with them.
                    for ((key, value) in packageLinkCache) {
                    }
                    logDebug(activity) { "packageContentSig=$packageContentSig" }
                    val cachedLink = packageLinkCache[packageContentSig]
                    if (cachedLink != null) {
                        progressDialog.dismiss()
                        showShareLinkDialog(projects, activity, shareContext, cachedLink, false, false, 0L)
                        return@computePackageContentSig
                    }

                    // The free-user size limit and a flag cell go to the byte progress tracker.
                    // That tracker also gets `pendingLink` and the dialog, where the membership
                    // message can appear.
                    val maxDownloadSize = AppPreferences.projectPackageFreeUserMaxDownloadSize
                    val downloadLimitReached = Ref.BooleanRef()
                    // Export the projects into the package file, then request a package ID for the upload.
                    scenePackager.exportPackage(
                        contextProvider,
                        packageFile,
                        DownloadByteProgress(
                            maxDownloadSize,
                            downloadLimitReached,
                            pendingLink,
                            activity,
                            progressDialog
                        ),
                        ProgressBarUpdater(progressDialog)
                    ) { requiredEffects: Set<String>, requiredVersion: Int ->
                        progressDialog.dismiss()
                        // The cancel flag is checked only once export has finished, so a cancelled
                        // share still exports but never requests an ID or uploads.
                        if (uploadCancelled.element) {
                            progressDialog.dismiss()
                            return@exportPackage
                        }
                        // Read after export completes, so this is the final package size used for
                        // the ID request, the analytics event and the handlers.
                        val packageSize = packageFile.length()
                        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                        val appVersionString = packageInfo.versionName
                        val appVersionCode = packageInfo.versionCode

                        // The dialog's cancel action calls whatever the cell holds when it fires.
                        // It starts as a no-op, and the result handler, which gets the cell, can
                        // set the real action later.
                        val cancelDialog = Ref.ObjectRef<() -> Unit>()
                        cancelDialog.element = {}
                        val prgDialog = showProgressDialog(
                            activity, pendingLink, uploadFinished, progressDialog,
                            cancel = { cancelDialog.element.invoke() }
                        ).apply {
                            show()
                        }

                        if (!suppressAnalytics) {
                            FirebaseAnalytics.getInstance(activity).logEvent(
                                "share_projectpkg_begin_upload",
                                Bundle().apply {
                                    putLong("uploadSize", packageSize)
                                    putInt("projectCount", projects.size)
                                }
                            )
                        }
                        val uploader =
                            UploadFailureHandler(prgDialog, activity, packageFile, packageSize, projects)

                        logDebug(activity) { "Requesting project package ID" }
                        // Signed-in users send the test mode stored in preferences; everyone else
                        // sends "normal". The export's required effects and version are forwarded
                        // unchanged to the handler.
                        packageIdChannel.dispatch(
                            ProjectPackageIDRequest(
                                1,
                                packageSize,
                                if (AccountManager.isSignedIn()) {
                                    AppPreferences.acctTestMode
                                } else {
                                    "normal"
                                }
                            ),
                            PackageLinkResultHandler(
                                activity,
                                uploader,
                                AccountManager.getUserId() ?: AppPreferences.deviceID,
                                callback.thumbnails,
                                packageSize,
                                cancelDialog,
                                prgDialog,
                                uploadFinished,
                                appVersionString,
                                appVersionCode,
                                projects,
                                requiredEffects,
                                requiredVersion,
                                packageFile,
                                registerChannel,
                                functions,
                                packageContentSig,
                                shareContext
                            )
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Downloads (http, https) or opens the project package at [uri] and imports it: its projects and
         * elements into the projects folder, its media into the media folder. [onComplete] gets the outcome
         * on the main thread; a package that can't be read counts as one failed import.
         */
        fun importProject(context: Context, uri: Uri, onComplete: (ProjectImportResult) -> Unit) {
            // The package is kept whole in the cache folder: the manifest may sit anywhere in it
            val packageFile = File(context.cacheDir, "projectPackageImport.amcp")
            // Both download and copy run off the main thread. A content URI whose stream opens as
            // null throws, which lands in `onError` like any other failure.
            runInBackground {
                val input = if (uri.scheme == "http" || uri.scheme == "https") URL(uri.toString()).openStream()
                    else context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
                // The whole package is copied to one fixed cache file, replacing any earlier
                // import, because `ZipFile` needs a file to read entries at random.
                input.use { packageFile.outputStream().use { out -> it.copyTo(out) } }
                importPackage(context, packageFile)
            }.onResult(onComplete).onError {
                logError(context, "Error importing", it)
                // Any failure before or during import is reported as one failed import with
                // nothing imported and all media counts at zero.
                onComplete(ProjectImportResult(1, listOf(), listOf(), 0, 0, 0, 0, 0))
            }
        }

        /**
         * Works in two passes over the zip. The first copies the media named in the manifest; the
         * second parses every other XML entry as a scene. Exceptions other than
         * `MalformedSceneException` leave this method and end the whole import.
         */
        private fun importPackage(context: Context, packageFile: File) = ZipFile(packageFile).use { zip ->
            val manifest = zip.getEntry("manifest.txt")?.let { e -> zip.getInputStream(e).reader().use { it.readText() } }
                ?: throw MalformedSceneException("Project package missing manifest")
            val mediaFolder = ProjectFiles.mediaFolder(context)
            // Each manifest line is "<hash>:<entry>"; the entry is stored as "<hash>.<extension>"
            val mediaFiles = mutableMapOf<String, String>()
            val mediaEntries = mutableSetOf<String>()
            var audioCount = 0; var videoCount = 0; var imageCount = 0; var otherCount = 0
            // Lines without a colon are ignored, and the split stops at the first colon. For
            // example, "ab12:media/ab12.MP4" gives hash "ab12", entry "media/ab12.MP4", extension
            // "mp4" and target file "ab12.mp4". A line naming an absent entry is skipped entirely.
            for (line in manifest.lines().filter { it.contains(':') }) {
                val (hash, entryName) = line.split(':', limit = 2)
                val entry = zip.getEntry(entryName) ?: continue
                // Recorded before the path check, so an entry skipped below is still excluded from
                // the scene pass.
                mediaEntries += entryName
                val extension = entryName.substringAfterLast('.').lowercase(Locale.ENGLISH)
                val file = mediaFolder.resolve("$hash.$extension")
                // A name with path segments could lead outside the media folder
                if (!file.canonicalFile.startsWith(mediaFolder.canonicalFile)) continue
                // The same media (same hash) brought in before is kept
                if (!file.exists()) zip.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } }
                // The map holds only the bare file name, which becomes the `am:` URI in the scene
                // pass. Media is counted even when the file already existed.
                mediaFiles[hash] = file.name
                // An extension without a known MIME type maps to the empty string and is counted
                // as other.
                val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: ""
                when {
                    mime.startsWith("audio/") -> audioCount++
                    mime.startsWith("video/") -> videoCount++
                    mime.startsWith("image/") -> imageCount++
                    else -> otherCount++
                }
            }

            var failCount = 0
            val missingMedia = mutableSetOf<Uri>()
            val sceneIds = mutableListOf<UUID>()
            val elementIds = mutableListOf<UUID>()
            // Scenes may sit at any depth in the zip. Manifest-listed XML files are treated as
            // media and never parsed as scenes.
            for (entry in zip.entries()) {
                if (!entry.name.endsWith(".xml") || entry.name in mediaEntries) continue
                try {
                    val scene = unserializeScene(zip.getInputStream(entry).reader().use { it.readText() })
                    // Package media ("amproj:" uris) point at the imported files through their hash
                    val mediaInfo = scene.mediaInfo.toMutableMap()
                    val imported = remapMediaUris(scene) { uri ->
                        val info = scene.mediaInfo[uri]
                        val file = info?.hash?.let { mediaFiles[it] }
                        if (uri.scheme != "amproj") {
                            uri
                        } else if (file == null) {
                            // A set across all scenes, so a URI missing from several scenes is
                            // counted once.
                            missingMedia += uri
                            uri
                        } else {
                            val newUri = Uri.parse("am:$file")
                            mediaInfo.remove(uri)
                            mediaInfo[newUri] = info.copy(uri = newUri).also { updateCache(it) }
                            newUri
                        }
                    }
                    // A new id for each, so importing a package twice never overwrites a project
                    val id = UUID.randomUUID()
                    ProjectFiles.projectFile(context, id).writeText(serializeScene(imported, false, mediaInfo))
                    // Only scenes and elements are collected; a scene of any other type is still
                    // written but not listed in the result.
                    when (scene.type) {
                        SceneType.SCENE -> sceneIds += id
                        SceneType.ELEMENT -> elementIds += id
                    }
                } catch (e: MalformedSceneException) {
                    logError(context, "Malformed scene in package: ${entry.name}", e)
                    failCount++
                }
            }
            ProjectImportResult(failCount, sceneIds, elementIds, missingMedia.size, audioCount, videoCount, imageCount, otherCount)
        }

        /**
         * Shows in the progress dialog, once the package grows past the free download size, that
         * a membership is needed to download it; the text is kept in [message] for the upload dialog.
         */
        fun updateDialogMessage(message: Ref.ObjectRef<String>, activity: Activity, dialog: ProgressDialog, exceedsLimit: Boolean) {
            // Does nothing while the package is within the limit. Once past it, the message is
            // stored in the shared cell and posted to the UI thread, since progress may be
            // reported from a background thread.
            if (!exceedsLimit) return
            message.element = activity.getString(R.string.membership_required_for_download_size,
                formatByteSize(AppPreferences.projectPackageFreeUserMaxDownloadSize))
            activity.runOnUiThread { dialog.setMessage(message.element) }
        }
    }
}

/**
 * Wraps an HTTPS callable so that requests and responses are converted to and from JSON with Moshi.
 */
internal inline fun <reified Req : Any, reified Resp : Any> WrappedHttpsCallable(
    callable: HttpsCallableReference,
    name: String
): (Req, (Result<Resp>) -> Unit) -> Unit = { request: Req, cb: (Result<Resp>) -> Unit ->
    logDebugTag("WrappedHttpsCallable") { "WrappedHttpsCallable: $name IN" }
    val requestJson = moshi.adapter(Req::class.java).toJson(request)
    logDebug(callable) { "typedCall:$name: IN / $requestJson" }
    val responseAdapter = moshi.adapter(Resp::class.java)
    callable.call(JSONObject(requestJson)).continueWith { task ->
        logDebug(callable) {
            "typedCall:$name: CONTINUE ($task) isSuccessful=${task.isSuccessful} isCanceled=${task.isCanceled}" +
                " isComplete=${task.isComplete} exception=${task.exception?.message ?: "NONE"}"
        }
        // A successful task with a null result, a parse error, a parse yielding null, and an
        // unsuccessful task all end in `Result.failure`. The task's own exception is used when
        // there is one.
        if (task.isSuccessful) {
            val result = task.result
            if (result == null) {
                cb(Result.failure(Exception("Failed processing resposne")))
                return@continueWith
            }
            logDebug(callable) { "typedCall:$name: SUCCESS" }
            // The callable returns plain maps and lists. Writing them back to JSON text lets the
            // typed Moshi adapter parse them into `Resp`; the indentation only serves the
            // line-by-line log below.
            val responseJson = moshi.adapter(Any::class.java).indent("    ").toJson(result.data)
            logDebug(callable) { "typedCall:$name: RESPONSE: len=${responseJson.length}" }
            responseJson.lineSequence().forEachIndexed { index, line ->
                logDebug(callable) { "typedCall:$name: RESPONSE: ${index.toString().padStart(4)}: $line" }
            }
            val parsed: Resp? = try {
                responseAdapter.fromJson(responseJson)
            } catch (e: Throwable) {
                logDebug(callable) { "typedCall:$name: Parse error! $e" }
                cb(Result.failure(e))
                return@continueWith
            }
            logDebug(callable) { "typedCall:$name: RESULT: $parsed" }
            // A null parse, from a JSON `null` response, falls through to the failure path below,
            // where the task has no exception, so a generic failure is reported.
            if (parsed != null) {
                cb(Result.success(parsed))
                return@continueWith
            }
        }
        logDebug(callable) { "typedCall:$name: FAIL" }
        val exception = task.exception
        if (exception != null) {
            cb(Result.failure(exception))
        } else {
            cb(Result.failure(Exception("Failed processing resposne")))
        }
    }
    logDebugTag("WrappedHttpsCallable") { "WrappedHttpsCallable: $name OUT" }
}
