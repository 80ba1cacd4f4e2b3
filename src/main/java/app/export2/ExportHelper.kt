/*
 * Maintains two cache folders under the activity's cacheDir and drives scene export into one of
 * them. The cleanup and size helpers work on the "share" and "export" subfolders. exportScene
 * checks the frame range and GIF limits, then picks a per-export folder named by exportHash. It
 * reuses a cached output when both the file and a readable meta.json exist; otherwise it runs
 * checkCanExport in the background, then SceneExporter with a progress dialog and wake lock,
 * writing meta.json only on success. cleanOldExports later reads that meta.json to decide
 * retention. Both the reuse and success paths end in SaveToGalleryHelper.saveAndShare.
 */
package app.export2

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.PowerManager
import android.view.Window
import androidx.fragment.app.FragmentManager
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.app.motion.scene.ExportFormat
import com.prinovo.app.motion.scene.ExportParams
import com.prinovo.app.motion.scene.ExportProblem
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneExporter
import com.prinovo.app.motion.scene.ScenePlayer
import com.prinovo.app.motion.scene.checkCanExport
import com.prinovo.app.motion.scene.clearScenePlayerTexCaches
import com.prinovo.app.motion.scene.exportHash
import com.prinovo.app.motion.scene.formatFrameNumber
import com.prinovo.app.motion.scene.duration
import com.prinovo.app.motion.scene.sha1
import com.prinovo.app.motion.scene.lockForExport
import com.prinovo.app.motion.scene.unlockForExport
import com.prinovo.motioz.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import app.core.BackgroundTask
import app.core.ContextProvider
import app.core.MoshiProvider
import app.core.ProjectFiles
import app.net.logDebug
import app.net.logError
import app.net.logToCrashlytics
import app.net.logWarning
import app.save.ExportResult
import app.save.SaveToGalleryHelper
import java.io.EOFException
import java.io.FileNotFoundException
import java.util.Locale
import java.util.UUID
import kotlin.io.deleteRecursively
import kotlin.io.readText
import kotlin.io.resolve
import kotlin.io.walk
import kotlin.io.writeText
import kotlin.math.abs

/**
 * Deletes regular files under cacheDir/share that were last modified more than a day ago;
 * directories are never deleted here, even when they end up empty.
 */
fun Activity.cleanOldShares() {

    logDebug(this) { "cleanOldShares IN" }

    val exportDir = cacheDir.resolve("share")
    // A missing share folder means there is nothing to clean, so the walk is skipped.
    if (!exportDir.exists()) {
        logDebug(this) { "Export directory does not exist" }
        return
    }

    // Age is now minus lastModified, so a file modified 25 hours ago is deleted and one modified
    // 23 hours ago survives.
    exportDir.walk().filter { it.isFile && System.currentTimeMillis() - it.lastModified() > 86400000 /* 1 day */ }.forEach { it.delete() }
    logDebug(this) { "cleanOldShares OUT" }

}

/**
 * Prunes the per-export folders under cacheDir/export, each holding an output file and the
 * meta.json that exportScene writes. A folder survives only if its meta.json parses, its project
 * file still exists, and it was shared recently enough; otherwise the whole folder is removed.
 */
fun Activity.cleanOldExports() {

    logDebug(this) { "cleanOldExports IN" }

    val exportDir = cacheDir.resolve("export")
    if (!exportDir.exists()) {
        logDebug(this) { "Export directory does not exist" }
        return
    }
    // Only subfolders are examined; plain files directly under the export folder are neither kept
    // nor deleted.
    exportDir.listFiles().asSequence().filter { it.isDirectory }.forEach {
        val metadataFile = it.resolve("meta.json")
        // keep starts false, so a missing or unparsable meta.json, or one whose project is gone,
        // ends in deletion.
        var keep = false
        if (metadataFile.exists()) {
            var metadata: ExportMetadata? = null
            try {
                // A parse failure of the caught kinds is logged and leaves metadata null, which
                // falls through to deletion.
                metadata = MoshiProvider.getMoshi().adapter(ExportMetadata::class.java).fromJson(metadataFile.readText())
            } catch (e: JsonDataException) {
                logWarning(this, "Error parsing '$metadataFile'", e)
            } catch (e: EOFException) {
                logWarning(this, "Error parsing '$metadataFile'", e)
            }
            if (metadata != null) {
                // An export whose project file no longer exists is dropped whatever its age.
                val projectFile = ProjectFiles.getProjectFile(this, metadata.projectID)
                if (projectFile.exists()) {
                    // The newest share time is used; an empty shareDates list falls back to
                    // exportDate. Metadata written by exportScene starts with one share date equal
                    // to the export time.
                    val lastShared = metadata.shareDates.maxOrNull() ?: metadata.exportDate

                    // The window in days is min(14, shares + 5): one share keeps the folder 6
                    // days, four shares 9 days, nine or more the full 14. The product is Int
                    // arithmetic: 14 days gives 1,209,600,000, which fits, but a cap of 25 or more
                    // would exceed the Int range.
                    if ((System.currentTimeMillis() - lastShared) < (14.coerceAtMost(metadata.shareDates.size + 5)) * 86400000) {
                        keep = true
                    }
                }
            }
        }
        if (keep) {
            logDebug(this) { "cleanOldExports : keep '${it.name}'" }
        } else {
            logDebug(this) { "cleanOldExports : delete '${it.name}'" }
            // Removing the folder drops the output and its meta.json together.
            it.deleteRecursively()
        }
    }
    logDebug(this) { "cleanOldExports OUT" }
}

/**
 * Removes the whole share cache tree at once, not only old files.
 */
fun Activity.deleteShareCache() {
    val exportDir = cacheDir.resolve("share")
    if (!exportDir.exists())
        return
    exportDir.deleteRecursively()
}

/**
 * Removes every cached export with its meta.json, so the next exportScene call with the same key
 * renders again instead of reusing.
 */
fun Activity.deleteExportCache() {
    val exportDir = cacheDir.resolve("export")
    if (!exportDir.exists())
        return
    exportDir.deleteRecursively()
}

/**
 * Total bytes of regular files under the share cache; folders count as zero and a missing folder
 * gives 0. The sum is taken in Double and truncated to Long.
 */
fun Activity.getShareCacheSize(): Long {
    val exportDir = cacheDir.resolve("share")
    if (!exportDir.exists())
        return 0L
    return exportDir.walk().map{if (it.isDirectory) 0.0 else it.length().toDouble()}.sum().toLong()
}

/**
 * Same byte count for the export cache, meta.json files included.
 */
fun Activity.getExportCacheSize(): Long {
    val exportDir = cacheDir.resolve("export")
    if (!exportDir.exists())
        return 0L
    return exportDir.walk().map{if (it.isDirectory) 0.0 else it.length().toDouble()}.sum().toLong()
}


/**
 * Exports the scene into the export cache (reusing an earlier export with the same hash and metadata)
 * and then hands the resulting file to the save/share flow.
 */
fun Activity.exportScene(
        scene: Scene,
        player: ScenePlayer?,
        projectID: UUID,
        params: ExportParams,
        extension: String,
        mimeType: String,
        progressMessage: String,
        shareMessage: String,
        onComplete: ((ExportResult) -> Unit)? = null,
        force: Boolean = false,
        skipGifWarning: Boolean = false,
        sharePrompt: Boolean = false,
        originHash: String = scene.sha1,
        fragmentManager: FragmentManager
) {
    // The file name is built as title + "." + extension, so "mp4" is accepted while "" or ".mp4"
    // throws IllegalArgumentException.
    require(extension.isNotEmpty() && !extension.startsWith("."))

    // The lock is taken before any check, and each exit that starts no exporter releases it: the
    // too-short case, the GIF cancel button, the cache-reuse path and the Close button on the
    // problems dialog. When an exporter does run, its onComplete releases it.
    lockForExport()
    // An empty or inverted range, such as startFrame 0 and endFrame 0, cannot be rendered. A scene
    // with time and elements gets the too-short message; otherwise the empty-project message is
    // used.
    if (params.endFrame <= params.startFrame) {
        unlockForExport()
        val alert = AlertDialog.Builder(this)
                    .setMessage(if (scene.totalTime > 0 && !scene.elements.isEmpty()) R.string.export_project_too_short else R.string.export_empty_project)
                    .setPositiveButton(R.string.close_button, DialogInterface.OnClickListener { iface, _ -> iface.dismiss() })
                    .create()
        alert.show()
        return
    }
    // A GIF warns when the smaller side exceeds 640, fphs exceeds 3100, or scene.duration exceeds
    // 20000. A 1920x1080 GIF has min side 1080, so it warns. The lock stays held while the dialog
    // is open.
    if (!skipGifWarning && params.format == ExportFormat.GIF && (Math.min(params.height, params.width) > 640 || params.fphs > 3100 || scene.duration > 20000)) {
        AlertDialog.Builder(this)
                .setTitle("GIF Export Warning")
                .setMessage("The resolution, frame rate, or duration of this project are higher than recommended for sharing in GIF format.\n\nThis may cause export to fail or the exported file to be very large.\n\nFor best results when exporting in GIF format, use 540p 24fps or lower, and keep the project duration less than 20 seconds.")
                .setCancelable(false)
                .setNegativeButton(R.string.export_anyway, DialogInterface.OnClickListener { iface, _ ->
                    iface.dismiss()
                    logToCrashlytics("Force GIF export")
                    // Re-entry passes skipGifWarning = true so this dialog is not shown again,
                    // passes sharePrompt as false, and leaves originHash at its default
                    // scene.sha1.
                    exportScene(scene, player, projectID, params, extension, mimeType, progressMessage, shareMessage, onComplete, force, true, false, fragmentManager = fragmentManager)
                })
                .setPositiveButton(R.string.cancel, DialogInterface.OnClickListener { iface, _ ->
                    iface.dismiss()
                    // No export starts on cancel, so the lock from the top is released here.
                    unlockForExport()
                })
                .create().show()

        return
    }

    // A blank title falls back to the project UUID, and slashes become hyphens so the title cannot
    // add path segments: "A/B" with extension "mp4" gives "A-B.mp4".
    val filenameProjTitle = (scene.title.takeUnless { it.isBlank() }
            ?: "$projectID").trim().replace("/", "-")
    val filename = "${filenameProjTitle}.${extension}"

    // The folder name comes from exportHash(params, scene). Two calls producing the same key share
    // one folder and can reuse its output.
    val cacheKey = exportHash(params, scene)

    val exportDir = cacheDir.resolve("export").resolve(cacheKey)
    val exportFile = exportDir.resolve(filename)
    val metadataFile = exportDir.resolve("meta.json")

    // Image and GIF formats go to the public Pictures folder, video to Movies, and M4A to Music.
    // The zip formats map to null, so galleryFile is null for them.
    val publicDir = when (params.format) {
        ExportFormat.JPEG_PLAIN,
        ExportFormat.PNG_PLAIN,
        ExportFormat.WEBP_PLAIN,
        ExportFormat.GIF       -> Environment.DIRECTORY_PICTURES
        ExportFormat.VIDEO_MPEG4,
        ExportFormat.VIDEO_3GPP,
        ExportFormat.VIDEO_WEBM -> Environment.DIRECTORY_MOVIES
        ExportFormat.M4A        -> Environment.DIRECTORY_MUSIC
        ExportFormat.JPEG_ZIP,
        ExportFormat.PNG_ZIP,
        ExportFormat.WEBP_ZIP   -> null
    }?.let { Environment.getExternalStoragePublicDirectory(it) }
    // The gallery name adds the first seven characters of the cache key in brackets. Exports of
    // one project with different keys therefore get distinct names, for example "Title
    // [abcdef0].mp4". The key must be at least seven characters long for substring.
    val galleryFile = publicDir?.resolve("Alight Motion")?.resolve("${filenameProjTitle} [${cacheKey.substring(0, 7)}].${extension}")

    // Created up front so both the reuse check and the exporter find the folder in place.
    exportDir.mkdirs()

    // Reuse needs both files. meta.json is written only after a successful render, so a partial
    // output left by a failed or cancelled run never counts as a hit.
    if (exportFile.exists() && metadataFile.exists()) {
        // Any of the caught parse errors yields null, which sends control to a fresh render rather
        // than failing.
        val metadata = try {
            MoshiProvider.getMoshi().adapter(ExportMetadata::class.java).fromJson(metadataFile.readText())
        } catch (e: JsonDataException) {
            logWarning(this, "Error parsing '$metadataFile'", e)
            null
        } catch (e: JsonEncodingException) {
            logWarning(this, "Error parsing '$metadataFile'", e)
            null
        } catch (e: EOFException) {
            logWarning(this, "Error parsing '$metadataFile'", e)
            null
        }
        if (metadata != null) {
            // The reuse path renders nothing, so the lock is released at once.
            unlockForExport()
            // Appending now to shareDates makes it the newest share, and the extra entry also
            // lengthens the cleanOldExports window by a day, up to the 14-day cap.
            val newMetadata = metadata.copy(shareDates = metadata.shareDates + System.currentTimeMillis())
            metadataFile.writeText(MoshiProvider.getMoshi().adapter(ExportMetadata::class.java).toJson(newMetadata))

            // The cached file goes through the same save-and-share call that a fresh export ends
            // with.
            SaveToGalleryHelper.saveAndShare(this, exportFile, galleryFile, true, R.string.save_to_gallery, R.string.saved_to_gallery, mimeType, shareMessage, onComplete, sharePrompt, projectID.toString(), originHash, scene.duration,scene.modifiedTime)
        } else {
            // The output exists but its metadata is unreadable, so the scene is rendered again
            // behind a full-screen preparing dialog.
            val prepareDialog = Dialog(this, R.style.Theme_App_PrepareExportDialog_FullScreen)
            prepareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            prepareDialog.setContentView(R.layout.export_prepare_dialog)
            prepareDialog.show()

            lockForExport()
            // checkCanExport runs off the caller's thread and its problem list arrives in then. An
            // empty list, or force, starts rendering; otherwise the user sees the problems dialog.
            BackgroundTask.execute { logDebug(this) {"PrepExport: checkCanExport IN"}; scene.checkCanExport(ContextProvider(this)).also { logDebug(this) {"PrepExport: checkCanExport OUT"} } }.then { exportProblems ->
                logDebug(this) {"PrepExport: exportProblems=${exportProblems}"}
                if (exportProblems.isEmpty() || force) {
                    clearScenePlayerTexCaches()

                    // The export_begin event records format, fphs, size, bitrates, the force flag
                    // and the watermark mode.
                    val bundle = Bundle()
                    bundle.putString("content_type", params.format.name)
                    bundle.putInt("fphs", params.fphs)
                    bundle.putInt("width", params.width);
                    bundle.putInt("height", params.height);
                    bundle.putInt("video_bitrate", params.videoBitrate)
                    bundle.putInt("audio_bitrate", params.audioBitrate)
                    bundle.putBoolean("force_export", force)
                    bundle.putString("watermark",
                            if (params.watermark) "standard_watermark" else "none")
                    FirebaseAnalytics.getInstance(this).logEvent("export_begin", bundle)

                    // Deleting both files before rendering means a run that fails or is cancelled
                    // leaves no meta.json behind, so it is never reused as a cache hit.
                    exportFile.delete()
                    metadataFile.delete()

                    logDebug(this) {"PrepExport: request wake lock"}
                    // A partial wake lock keeps the CPU running through a long render. Each
                    // exporter outcome releases it: cancel and failure directly, success inside
                    // its posted block.
                    val wakeLock = ProjectFiles.getPowerManager(this)
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlightMotion::Export")
                    wakeLock.acquire()

                    val dialog = ExportProgressDialog(this, R.style.Theme_App_PrepareExportDialog_FullScreen)
                    dialog.setMessage(progressMessage)

                    logDebug(this) {"action_export_$extension : Begin $extension export: $params"}
                    logToCrashlytics("Begin Export ($extension) : $params")

                    // State shared by the two callbacks. prevProgress, prevRemain and
                    // lastProgressUpdate form the baseline for the time estimate, while
                    // lastProgress and lastTotal keep the latest raw values for the failure
                    // timecode.
                    var prevProgress = 0
                    var prevRemain = 0L
                    var lastProgress = 0
                    var lastTotal = 0
                    var lastProgressUpdate = System.nanoTime()
                    // Handler() binds to the looper of the thread running this callback, and all
                    // dialog work from the exporter callbacks is posted through it.
                    val handler = Handler()
                    val exportStartTime = System.nanoTime()
                    // The output path is the same file as exportFile, which the cache check and
                    // the metadata fileSize refer to.
                    val exporter = SceneExporter(this, scene, exportDir.resolve(filename), params,
                            onProgress = { progress, total ->
                                logDebug(this) {"action_export_$extension : PROGRESS: $progress,$total"}
                                lastProgress = progress
                                lastTotal = total
                                handler.post {
                                    logDebug(this) {"action_export_$extension : PROGRESS/handler: $progress,$total"}
                                    dialog.setProgressMax(total)
                                    dialog.updateProgress(progress)

                                    val now = System.nanoTime()

                                    // Milliseconds since the estimate baseline was last moved.
                                    val lastProgressTime = (now - lastProgressUpdate) / 1000000
                                    // An estimate is made only after more than 5 s, before
                                    // completion, and when progress has advanced, so the division
                                    // below never divides by zero. The baseline moves only when an
                                    // estimate is made, so during a stall the window keeps
                                    // widening.
                                    if (lastProgressTime > 5000 && progress < total && prevProgress < progress) {
                                        // Linear extrapolation: with total 1000, progress 400,
                                        // prevProgress 300 and 6000 ms elapsed, the result is 600
                                        // × 6000 / 100 = 36,000 ms.
                                        val remain = (total - progress) * lastProgressTime / (progress - prevProgress)
                                        logDebug(this) {"EXPORT PROGRESS UPDATE:  $progress / $total, prev=$prevProgress elapsed=${lastProgressTime} remain=$remain prevRemain=${prevRemain}"}

                                        val REMAIN_DELTA_THRESHOLD = 40000
                                        // An estimate is shown only if it is within 40,000 ms of
                                        // the previous one, which hides sudden jumps. Because
                                        // prevRemain starts at 0, the first estimate is shown only
                                        // when it is under 40,000 ms.
                                        if (abs(remain - prevRemain) < REMAIN_DELTA_THRESHOLD) {
                                            // Integer division by 60,000 gives 36,000 → 0 ("<1
                                            // minute left") and 150,000 → 2 ("2 minutes left").
                                            val minutesRemain = remain / 60_000
                                            if (minutesRemain < 1) {
                                                dialog.showMessage(progressMessage, "<1 minute left")
                                            } else if (minutesRemain == 1L) {
                                                dialog.showMessage(progressMessage, "$minutesRemain minute left")
                                            } else {
                                                dialog.showMessage(progressMessage, "$minutesRemain minutes left")
                                            }
                                        }
                                        // Stored even when the text was suppressed, so the next
                                        // estimate is compared with this one.
                                        prevRemain = remain

                                        prevProgress = progress
                                        lastProgressUpdate = now
                                    }

                                }
                            }, onComplete = { cancelled, exception, finalResult ->
                        unlockForExport()
                        player?.forceRedraw()
                        if (cancelled) {
                            // On cancel, only the export_user_cancel event is logged and no error
                            // is shown. Any partial output stays in the folder without meta.json.
                            val bundle = Bundle()
                            bundle.putString("content_type", params.format.name)
                            bundle.putInt("fphs", params.fphs)
                            bundle.putInt("width", params.width);
                            bundle.putInt("height", params.height);
                            bundle.putInt("video_bitrate", params.videoBitrate)
                            bundle.putInt("audio_bitrate", params.audioBitrate)
                            bundle.putString("watermark",
                                    if (params.watermark) "standard_watermark" else "none")
                            FirebaseAnalytics.getInstance(this).logEvent("export_user_cancel", bundle)


                            dialog.dismiss()
                            wakeLock.release()
                        } else if (exception != null) {
                            // Falls back from message to localizedMessage to the class's simple
                            // name, so the dialog always has some text.
                            val message = exception.message ?: exception.localizedMessage
                            ?: exception.javaClass.simpleName
                            val bundle = Bundle()
                            bundle.putString("content_type", params.format.name)
                            bundle.putInt("fphs", params.fphs)
                            bundle.putInt("width", params.width);
                            bundle.putInt("height", params.height);
                            bundle.putInt("video_bitrate", params.videoBitrate)
                            bundle.putInt("audio_bitrate", params.audioBitrate)
                            bundle.putString("watermark",
                                    if (params.watermark) "standard_watermark" else "none")
                            FirebaseAnalytics.getInstance(this).logEvent("export_fail", bundle)

                            // The exception goes to Crashlytics after the export_fail analytics
                            // event.
                            FirebaseCrashlytics.getInstance().recordException(exception)

                            dialog.dismiss()
                            wakeLock.release()

                            handler.post {
                                // Scales the last progress fraction onto scene.duration, and a
                                // zero total gives 0. For example, 300 of 1200 over a duration of
                                // 20,000 gives 5,000; the Long product keeps the multiplication
                                // from overflowing Int.
                                val lastPlayerPosition = if (lastTotal == 0) 0 else (lastProgress.toLong() * scene.duration / lastTotal).toInt()
                                // Converts the position to a frame as position ×
                                // framesPerHundredSeconds / 100,000: 5,000 with 3000 gives 150.
                                val lastPlayerPositionFrame = (lastPlayerPosition.toLong() * scene.framesPerHundredSeconds / 100000).toInt()
                                // The frame is formatted as mm:ss:ff and placed after "@" in the
                                // diagnostic line.
                                val timecode = formatFrameNumber(lastPlayerPositionFrame, scene.framesPerHundredSeconds, "mm:ss:ff")

                                // The body holds the exception text and a diagnostic line. It
                                // lists scene size, finalResult's profile ("?" when finalResult is
                                // null), the AppPreferences layer limits per resolution tier, and
                                // the stop timecode.
                                AlertDialog.Builder(this)
                                        .setTitle("${extension.uppercase(Locale.ENGLISH)} Export Failed")
                                        .setMessage(
                                                "Something went wrong while trying to render and encode your content for sharing.\n\n" +
                                                        message + "\n\n" +
                                                        "4.0.3(573)/" +
                                                        scene.width + "x" + scene.height + "/P" + (if (finalResult == null) "?" else finalResult.getProfile().toString()) + "/HD" + AppPreferences.maxLayers720 + "/FHD" + AppPreferences.maxLayers1080 + "/QHD" + AppPreferences.maxLayers1440 + "/UHD" + AppPreferences.maxLayers2160 + "/@" + timecode)
                                        .setPositiveButton(R.string.close_button, DialogInterface.OnClickListener { iface, _ -> iface.dismiss() })
                                        .create().show()
                            }
                        } else {
                            logDebug(this) {"action_export_$extension : ON_COMPLETE"}
                            handler.post {
                                // Counts every successful render, whether or not the project was
                                // exported before.
                                AppPreferences.projectsExported += 1

                                logDebug(this) {"action_export_$extension : ON_COMPLETE/handler"}

                                dialog.dismiss()
                                wakeLock.release()

                                // Elapsed milliseconds from exporter creation to this posted
                                // block, queue delay included.
                                val exportEndTime = (System.nanoTime() - exportStartTime) / 1000000

                                val bundleP = Bundle()
                                // The unique-project event fires only for a project ID's first
                                // successful export. The ID is recorded first, so later exports of
                                // that project skip this block.
                                if (!AppPreferences.exportedProjectIds.contains(projectID.toString())) {
                                    AppPreferences.exportedProjectIds += projectID.toString()
                                    logDebug(this) {"Export Unique Project: $projectID"}
                                    bundleP.putString("content_type", params.format.name)
                                    bundleP.putInt("fphs", params.fphs)
                                    bundleP.putInt("elapsed_time_seconds", (exportEndTime / 1000).toInt())
                                    bundleP.putInt("duration_seconds", scene.totalTime / 1000)
                                    // export_rate is render milliseconds per unit of
                                    // scene.totalTime: 30,000 ms for a totalTime of 10,000 gives
                                    // 3.0. duration_seconds uses integer division, so 10,999
                                    // becomes 10.
                                    bundleP.putDouble("export_rate", exportEndTime.toDouble() / scene.totalTime.toDouble())
                                    bundleP.putInt("width", params.width);
                                    bundleP.putInt("height", params.height);
                                    bundleP.putInt("video_bitrate", params.videoBitrate)
                                    bundleP.putInt("audio_bitrate", params.audioBitrate)
                                    bundleP.putBoolean("force_export", force)
                                    bundleP.putString("watermark",
                                            if (params.watermark) "standard_watermark" else "none")
                                    FirebaseAnalytics.getInstance(this).logEvent("export_uniqueproject_complete", bundleP)
                                }


                                // export_complete fires on every success, separate from the
                                // first-time event above.
                                val bundle2 = Bundle()
                                bundle2.putString("content_type", params.format.name)
                                bundle2.putInt("fphs", params.fphs)
                                bundle2.putInt("elapsed_time_seconds", (exportEndTime / 1000).toInt())
                                bundle2.putInt("duration_seconds", scene.totalTime / 1000)
                                bundle2.putDouble("export_rate", exportEndTime.toDouble() / scene.totalTime.toDouble())
                                bundle2.putInt("width", params.width);
                                bundle2.putInt("height", params.height);
                                bundle2.putInt("video_bitrate", params.videoBitrate)
                                bundle2.putInt("audio_bitrate", params.audioBitrate)
                                bundle2.putBoolean("force_export", force)
                                bundle2.putString("watermark",
                                        if (params.watermark) "standard_watermark" else "none")
                                FirebaseAnalytics.getInstance(this).logEvent("export_complete", bundle2)

                                // Written only after a successful render, this metadata makes the
                                // output reusable and drives cleanOldExports. It seeds shareDates
                                // with the current time, so the retention window starts now.
                                val metadata = ExportMetadata(projectID = projectID.toString(), sceneHash = originHash, exportHash = cacheKey,
                                        params = params, exportDate = System.currentTimeMillis(), shareDates = listOf(System.currentTimeMillis()),
                                        versionCode = 573, exportTimeMillis = exportEndTime, fileSize = exportFile.length(),
                                        watermark=params.watermark)
                                // Recreates the folder if it is missing so the write can proceed.
                                metadataFile.parentFile?.mkdirs()
                                // Only FileNotFoundException is caught here. Without meta.json the
                                // output is never reused, and cleanOldExports deletes the folder.
                                try {
                                    metadataFile.writeText(MoshiProvider.getMoshi().adapter(ExportMetadata::class.java).toJson(metadata))
                                } catch (e: FileNotFoundException) {
                                    logError(this, "Unable to write export metadata file!", e)
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                }

                                // For zip formats galleryFile is null here.
                                SaveToGalleryHelper.saveAndShare(this, exportFile, galleryFile, true, R.string.save_to_gallery, R.string.saved_to_gallery, mimeType, shareMessage, onComplete, sharePrompt, projectID.toString(), originHash, scene.duration, scene.modifiedTime)

                            }
                        }
                    })
                    // Cancelling the progress dialog cancels the exporter, which reports back
                    // through onComplete with cancelled set.
                    dialog.onCancelListener = { exporter.cancel() }
                    prepareDialog.dismiss()
                    dialog.show()
                    // Started last, so the progress dialog and cancel hook are already in place
                    // when callbacks arrive.
                    exporter.start()
                } else {
                    prepareDialog.dismiss()

                    // Each recognised problem adds one bullet. Problem kinds not matched below add
                    // nothing, leaving only the header and footer.
                    var message = "This project cannot be exported\n\n"
                    exportProblems.forEach {
                        when (it) {
                            ExportProblem.MissingOrErrorContent -> {
                                message += "• Media required by this project is missing or not accessible.\n"
                            }
                            ExportProblem.ContentTooHeavy-> {
                                message += "• The number of video clips active at the same time is more than this device can support.\n"
                            }
                            ExportProblem.ContentResTooHigh -> {
                                message += "• Video clips in this project have a higher resolution than this device supports.\n"
                            }
                            ExportProblem.SceneResTooHigh -> {
                                message += "• The project resolution (${scene.width}x${scene.height}) is higher than the maximum export resolution (${AppPreferences.maxRes}p) supported for this device.\n"
                            }
                            ExportProblem.SceneResTooHighWithVideo -> {
                                message += "• The project resolution (${scene.width}x${scene.height}) is higher than the maximum export resolution (${AppPreferences.maxRes}p) supported for this device when using video.\n"
                            }
                            else -> { /* NOTHING */ }
                        }
                    }
                    message += "\nYou can try to export the project anyway, but the export process might not complete normally."

                    // The dialog is not cancelable, so the user must choose a button, and the
                    // choice decides what happens to the export lock.
                    AlertDialog.Builder(this)
                            .setMessage(message)
                            .setCancelable(false)
                            .setNegativeButton(R.string.export_anyway, DialogInterface.OnClickListener { iface, _ ->
                                iface.dismiss()
                                logToCrashlytics("Force export")
                                // Export anyway re-enters with force = true, so on the next pass
                                // the problem list no longer blocks rendering. skipGifWarning is
                                // carried over and sharePrompt is passed as false.
                                exportScene(scene, player, projectID, params, extension, mimeType, progressMessage, shareMessage, onComplete, true, skipGifWarning, false, fragmentManager = fragmentManager)
                            })
                            .setPositiveButton(R.string.close_button, DialogInterface.OnClickListener { iface, _ ->
                                iface.dismiss()
                                // Closing starts no export, so the lock is released.
                                unlockForExport()
                            })
                            .create().show()
                }
            }
        }
    } else {
        // No cached output and metadata pair exists, so the scene has to be rendered; the
        // preparing dialog covers the background check.
        val prepareDialog = Dialog(this, R.style.Theme_App_PrepareExportDialog_FullScreen)
        prepareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        prepareDialog.setContentView(R.layout.export_prepare_dialog)
        prepareDialog.show()

        lockForExport()
        // The problem list from the background check decides between rendering and the problems
        // dialog, and force overrides a non-empty list.
        BackgroundTask.execute { logDebug(this) {"PrepExport: checkCanExport IN"}; scene.checkCanExport(ContextProvider(this)).also { logDebug(this) {"PrepExport: checkCanExport OUT"} } }.then { exportProblems ->
            logDebug(this) {"PrepExport: exportProblems=${exportProblems}"}
            if (exportProblems.isEmpty() || force) {
                clearScenePlayerTexCaches()

                val bundle = Bundle()
                bundle.putString("content_type", params.format.name)
                bundle.putInt("fphs", params.fphs)
                bundle.putInt("width", params.width);
                bundle.putInt("height", params.height);
                bundle.putInt("video_bitrate", params.videoBitrate)
                bundle.putInt("audio_bitrate", params.audioBitrate)
                bundle.putBoolean("force_export", force)
                bundle.putString("watermark",
                        if (params.watermark) "standard_watermark" else "none")
                FirebaseAnalytics.getInstance(this).logEvent("export_begin", bundle)

                // Clearing any leftover output and metadata before the render keeps an interrupted
                // run from looking like a complete cached export.
                exportFile.delete()
                metadataFile.delete()

                logDebug(this) {"PrepExport: request wake lock"}
                // The wake lock is held until one of the three exporter outcomes releases it.
                val wakeLock = ProjectFiles.getPowerManager(this)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlightMotion::Export")
                wakeLock.acquire()

                val dialog = ExportProgressDialog(this, R.style.Theme_App_PrepareExportDialog_FullScreen)
                dialog.setMessage(progressMessage)

                logDebug(this) {"action_export_$extension : Begin $extension export: $params"}
                logToCrashlytics("Begin Export ($extension) : $params")

                // Estimate baseline and latest raw progress, mutated by the progress callback and
                // read by the failure path.
                var prevProgress = 0
                var prevRemain = 0L
                var lastProgress = 0
                var lastTotal = 0
                var lastProgressUpdate = System.nanoTime()
                val handler = Handler()
                val exportStartTime = System.nanoTime()
                val exporter = SceneExporter(this, scene, exportDir.resolve(filename), params,
                        onProgress = { progress, total ->
                            logDebug(this) {"action_export_$extension : PROGRESS: $progress,$total"}
                            lastProgress = progress
                            lastTotal = total
                            handler.post {
                                logDebug(this) {"action_export_$extension : PROGRESS/handler: $progress,$total"}
                                dialog.setProgressMax(total)
                                dialog.updateProgress(progress)

                                val now = System.nanoTime()

                                // Time since the baseline in ms; the baseline advances only when
                                // an estimate is actually computed.
                                val lastProgressTime = (now - lastProgressUpdate) / 1000000
                                // The three conditions keep the divisor positive and skip
                                // estimates once progress reaches total.
                                if (lastProgressTime > 5000 && progress < total && prevProgress < progress) {
                                    // Remaining units times milliseconds per unit of recent
                                    // progress: 200 units left at 50 ms per unit gives 10,000 ms.
                                    val remain = (total - progress) * lastProgressTime / (progress - prevProgress)
                                    logDebug(this) {"EXPORT PROGRESS UPDATE:  $progress / $total, prev=$prevProgress elapsed=${lastProgressTime} remain=$remain prevRemain=${prevRemain}"}

                                    val REMAIN_DELTA_THRESHOLD = 40000
                                    // Estimates that jump 40,000 ms or more from the previous one
                                    // are not displayed.
                                    if (abs(remain - prevRemain) < REMAIN_DELTA_THRESHOLD) {
                                        val minutesRemain = remain / 60_000
                                        if (minutesRemain < 1) {
                                            dialog.showMessage(progressMessage, "<1 minute left")
                                        } else if (minutesRemain == 1L) {
                                            dialog.showMessage(progressMessage, "$minutesRemain minute left")
                                        } else {
                                            dialog.showMessage(progressMessage, "$minutesRemain minutes left")
                                        }
                                    }
                                    // The baseline always moves to the newest estimate, shown or
                                    // not.
                                    prevRemain = remain

                                    prevProgress = progress
                                    lastProgressUpdate = now
                                }

                            }
                        }, onComplete = { cancelled, exception, finalResult ->
                    unlockForExport()
                    player?.forceRedraw()
                    if (cancelled) {
                        // A user cancel logs its own analytics event and shows no dialog, and
                        // without meta.json the partial file is not reused.
                        val bundle = Bundle()
                        bundle.putString("content_type", params.format.name)
                        bundle.putInt("fphs", params.fphs)
                        bundle.putInt("width", params.width);
                        bundle.putInt("height", params.height);
                        bundle.putInt("video_bitrate", params.videoBitrate)
                        bundle.putInt("audio_bitrate", params.audioBitrate)
                        bundle.putString("watermark",
                                if (params.watermark) "standard_watermark" else "none")
                        FirebaseAnalytics.getInstance(this).logEvent("export_user_cancel", bundle)


                        dialog.dismiss()
                        wakeLock.release()
                    } else if (exception != null) {
                        val message = exception.message ?: exception.localizedMessage
                        ?: exception.javaClass.simpleName
                        val bundle = Bundle()
                        bundle.putString("content_type", params.format.name)
                        bundle.putInt("fphs", params.fphs)
                        bundle.putInt("width", params.width);
                        bundle.putInt("height", params.height);
                        bundle.putInt("video_bitrate", params.videoBitrate)
                        bundle.putInt("audio_bitrate", params.audioBitrate)
                        bundle.putString("watermark",
                                if (params.watermark) "standard_watermark" else "none")
                        FirebaseAnalytics.getInstance(this).logEvent("export_fail", bundle)

                        // Crashlytics receives the exporter's exception together with the failure
                        // event above.
                        FirebaseCrashlytics.getInstance().recordException(exception)

                        dialog.dismiss()
                        wakeLock.release()

                        handler.post {
                            // Rendering stopped at roughly lastProgress / lastTotal of the scene
                            // duration; lastTotal 0 (no progress yet) maps to 0.
                            val lastPlayerPosition = if (lastTotal == 0) 0 else (lastProgress.toLong() * scene.duration / lastTotal).toInt()
                            // A position of 10,000 at framesPerHundredSeconds 2400 gives frame
                            // 240.
                            val lastPlayerPositionFrame = (lastPlayerPosition.toLong() * scene.framesPerHundredSeconds / 100000).toInt()
                            val timecode = formatFrameNumber(lastPlayerPositionFrame, scene.framesPerHundredSeconds, "mm:ss:ff")

                            AlertDialog.Builder(this)
                                    .setTitle("${extension.uppercase(Locale.ENGLISH)} Export Failed")
                                    .setMessage(
                                            "Something went wrong while trying to render and encode your content for sharing.\n\n" +
                                                    message + "\n\n" +
                                                    "4.0.3(573)/" +
                                                    scene.width + "x" + scene.height + "/P" + (if (finalResult == null) "?" else finalResult.getProfile().toString()) + "/HD" + AppPreferences.maxLayers720 + "/FHD" + AppPreferences.maxLayers1080 + "/QHD" + AppPreferences.maxLayers1440 + "/UHD" + AppPreferences.maxLayers2160 + "/@" + timecode)
                                    .setPositiveButton(R.string.close_button, DialogInterface.OnClickListener { iface, _ -> iface.dismiss() })
                                    .create().show()
                        }
                    } else {
                        logDebug(this) {"action_export_$extension : ON_COMPLETE"}
                        handler.post {
                            // Incremented on each success, inside the posted block.
                            AppPreferences.projectsExported += 1

                            logDebug(this) {"action_export_$extension : ON_COMPLETE/handler"}

                            dialog.dismiss()
                            wakeLock.release()

                            // Measured when the posted block runs, so it includes the time spent
                            // waiting on the handler queue.
                            val exportEndTime = (System.nanoTime() - exportStartTime) / 1000000

                            val bundleP = Bundle()
                            // Adding the ID before logging ensures the first-export event is sent
                            // at most once per project ID.
                            if (!AppPreferences.exportedProjectIds.contains(projectID.toString())) {
                                AppPreferences.exportedProjectIds += projectID.toString()
                                logDebug(this) {"Export Unique Project: $projectID"}
                                bundleP.putString("content_type", params.format.name)
                                bundleP.putInt("fphs", params.fphs)
                                bundleP.putInt("elapsed_time_seconds", (exportEndTime / 1000).toInt())
                                bundleP.putInt("duration_seconds", scene.totalTime / 1000)
                                bundleP.putDouble("export_rate", exportEndTime.toDouble() / scene.totalTime.toDouble())
                                bundleP.putInt("width", params.width);
                                bundleP.putInt("height", params.height);
                                bundleP.putInt("video_bitrate", params.videoBitrate)
                                bundleP.putInt("audio_bitrate", params.audioBitrate)
                                bundleP.putBoolean("force_export", force)
                                bundleP.putString("watermark",
                                        if (params.watermark) "standard_watermark" else "none")
                                FirebaseAnalytics.getInstance(this).logEvent("export_uniqueproject_complete", bundleP)
                            }


                            val bundle2 = Bundle()
                            bundle2.putString("content_type", params.format.name)
                            bundle2.putInt("fphs", params.fphs)
                            bundle2.putInt("elapsed_time_seconds", (exportEndTime / 1000).toInt())
                            bundle2.putInt("duration_seconds", scene.totalTime / 1000)
                            // Double division: a totalTime of 0 would give Infinity or NaN rather
                            // than throw.
                            bundle2.putDouble("export_rate", exportEndTime.toDouble() / scene.totalTime.toDouble())
                            bundle2.putInt("width", params.width);
                            bundle2.putInt("height", params.height);
                            bundle2.putInt("video_bitrate", params.videoBitrate)
                            bundle2.putInt("audio_bitrate", params.audioBitrate)
                            bundle2.putBoolean("force_export", force)
                            bundle2.putString("watermark",
                                    if (params.watermark) "standard_watermark" else "none")
                            FirebaseAnalytics.getInstance(this).logEvent("export_complete", bundle2)

                            // The export date and first share date are the current time, so
                            // cleanOldExports keeps this folder for 6 days unless it is shared
                            // again.
                            val metadata = ExportMetadata(projectID = projectID.toString(), sceneHash = originHash, exportHash = cacheKey,
                                    params = params, exportDate = System.currentTimeMillis(), shareDates = listOf(System.currentTimeMillis()),
                                    versionCode = 573, exportTimeMillis = exportEndTime, fileSize = exportFile.length(),
                                    watermark=params.watermark)
                            metadataFile.parentFile?.mkdirs()
                            // If the write fails, the error is logged and recorded, and sharing
                            // still goes ahead.
                            try {
                                metadataFile.writeText(MoshiProvider.getMoshi().adapter(ExportMetadata::class.java).toJson(metadata))
                            } catch (e: FileNotFoundException) {
                                logError(this, "Unable to write export metadata file!", e)
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }

                            // The file just rendered goes to saveAndShare, and onComplete is
                            // passed through to it.
                            SaveToGalleryHelper.saveAndShare(this, exportFile, galleryFile, true, R.string.save_to_gallery, R.string.saved_to_gallery, mimeType, shareMessage, onComplete, sharePrompt, projectID.toString(), originHash, scene.duration, scene.modifiedTime)

                        }
                    }
                })
                // Dialog cancellation is routed to exporter.cancel so the cancelled outcome runs
                // its cleanup.
                dialog.onCancelListener = { exporter.cancel() }
                prepareDialog.dismiss()
                dialog.show()
                exporter.start()
            } else {
                // Rendering is not started, but the lock from this branch stays held until the
                // user picks a button.
                prepareDialog.dismiss()

                // The text is built from the problem list in order, one line per recognised kind.
                var message = "This project cannot be exported\n\n"
                exportProblems.forEach {
                    when (it) {
                        ExportProblem.MissingOrErrorContent -> {
                            message += "• Media required by this project is missing or not accessible.\n"
                        }
                        ExportProblem.ContentTooHeavy-> {
                            message += "• The number of video clips active at the same time is more than this device can support.\n"
                        }
                        ExportProblem.ContentResTooHigh -> {
                            message += "• Video clips in this project have a higher resolution than this device supports.\n"
                        }
                        ExportProblem.SceneResTooHigh -> {
                            message += "• The project resolution (${scene.width}x${scene.height}) is higher than the maximum export resolution (${AppPreferences.maxRes}p) supported for this device.\n"
                        }
                        ExportProblem.SceneResTooHighWithVideo -> {
                            message += "• The project resolution (${scene.width}x${scene.height}) is higher than the maximum export resolution (${AppPreferences.maxRes}p) supported for this device when using video.\n"
                        }
                        else -> { /* NOTHING */ }
                    }
                }
                message += "\nYou can try to export the project anyway, but the export process might not complete normally."

                AlertDialog.Builder(this)
                        .setMessage(message)
                        .setCancelable(false)
                        .setNegativeButton(R.string.export_anyway, DialogInterface.OnClickListener { iface, _ ->
                            iface.dismiss()
                            logToCrashlytics("Force export")
                            // The forced retry runs the whole function again from the top,
                            // including the range check and the cache lookup.
                            exportScene(scene, player, projectID, params, extension, mimeType, progressMessage, shareMessage, onComplete, true, skipGifWarning, false, fragmentManager = fragmentManager)
                        })
                        .setPositiveButton(R.string.close_button, DialogInterface.OnClickListener { iface, _ ->
                            iface.dismiss()
                            // Dismissing without exporting releases the lock held for this
                            // attempt.
                            unlockForExport()
                        })
                        .create().show()
            }
        }
    }
}
