/*
 * Turns an incoming intent into saved projects. The intent may carry a share link, an ".amproj"
 * package, a zip of scene XML files or a single scene XML file. onCreate chooses the path from the
 * URI scheme, the last path segment and the intent MIME type. Share links and packages first ask
 * for confirmation, then go to showDownloadDialog or importProject. Zip and XML files are imported
 * directly inside onCreate. importProject reads the package twice: once to get the manifest, then
 * again to copy media and rewrite scene media URIs to the copied files. Most paths end by
 * finishing the activity, either right away or when their dialog is dismissed.
 */
package com.prinovo.app.motion.activities

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.core.BackgroundTask
import app.core.ProjectFiles
import app.project.share.importSharedPackage
import errors.showError
import com.prinovo.app.motion.error.AppError
import com.prinovo.app.motion.scene.SceneType
import com.prinovo.app.motion.scene.remapMediaUris
import com.prinovo.app.motion.scene.updateCache
import com.prinovo.app.motion.scene.serializer.MalformedSceneException
import com.prinovo.app.motion.scene.serializer.serializeScene
import com.prinovo.app.motion.scene.serializer.unserializeScene
import app.net.logError
import com.prinovo.motioz.R
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlin.io.copyTo
import kotlin.io.readText
import kotlin.io.use

class ImportActivity : AppCompatActivity() {
    /**
     * Shows a progress dialog and passes the channel and id from a share link to
     * importSharedPackage. The dialog is dismissed and the activity finished only when that call
     * invokes its callback.
     */
    private fun showDownloadDialog(channel: String, id: String) {
        val progress = ProgressDialog(this)
        progress.setTitle("Downloading project")

        progress.show()
        importSharedPackage(this, channel, id) {
            progress.dismiss()
            finish()
        }
    }

    /**
     * The dialog cannot be cancelled, so the user stays on it until the background task reports
     * back. On success the activity finishes. On MalformedSceneException an error dialog is shown
     * instead, and the activity finishes when that dialog is dismissed.
     */
    private fun importProject(uri: Uri) {
        val progress = AlertDialog.Builder(this)
            .setTitle("Importing project")
            .setCancelable(false)
            .create()
        progress.show()
        // The media folder is both where media entries are written and the root that every
        // resolved entry path must stay inside.
        val files = ProjectFiles.mediaFolder(this)

        // Returns null when the package cannot be opened a second time. It throws
        // MalformedSceneException when the manifest is missing or when any scene in the package
        // fails to parse.
        fun task(): Unit? {
            // First pass: skips entries until "manifest.txt" is found. If the loop runs out of
            // entries, entry is null, the let yields null and the elvis throws. The same throw
            // happens when no descriptor can be opened.
            val package_manifest = contentResolver.openAssetFileDescriptor(uri, "r")?.let { fd ->
                val zisp = ZipInputStream(fd.createInputStream())
                zisp.use {
                    var entry = it.nextEntry
                    while (entry != null) {
                        if (entry.name == "manifest.txt") {
                            break
                        }
                        entry = it.nextEntry
                    }

                    entry?.let {
                        // Reads from the stream while it is positioned at the manifest entry, so
                        // readText stops at the end of that entry rather than the end of the
                        // archive.
                        InputStreamReader(zisp, Charsets.UTF_8).readText()

                    }
                }
            } ?: throw MalformedSceneException("Project package missing manifest")

            // Each manifest line is "<name>:<entry>"; maps the entry name to its name
            val hashMapping = package_manifest.lines().filter { it.contains(':') }.map {
                // With limit 2, only the first colon splits the line, so entry names that contain
                // colons stay whole. For example "abc:media/1.png" gives the pair ("media/1.png",
                // "abc"). If two lines name the same entry, toMap keeps the last one.
                val split = it.split(':', limit = 2)

                Pair(split[1], split[0])
            }.toMap()

            // Second pass: the URI is reopened because ZipInputStream only moves forward and the
            // first stream was closed once the manifest was read.
            return contentResolver.openAssetFileDescriptor(uri, "r")?.let {
                ZipInputStream(it.createInputStream()).use { input ->
                    val uriMap = mutableMapOf<String, String>()
                    // A malformed scene does not stop the loop, so the remaining media is still
                    // copied. The failure is reported only after every entry has been processed.
                    var sceneFailed = false
                    while (true) {
                        val entry = input.nextEntry ?: break
                        val mappedName = hashMapping[entry.name]
                        // Entries not named in the manifest are parsed as scenes if they end in
                        // ".xml" and are ignored otherwise.
                        if (mappedName == null) {
                            if (entry.name.endsWith(".xml")) {
                                val xml = InputStreamReader(input, Charsets.UTF_8).readText()

                                try {
                                    val scene = unserializeScene(xml)

                                    // uriMap only holds media entries that come earlier in the
                                    // archive, so a scene placed before its media keeps those
                                    // media URIs unchanged.
                                    val mappedScene = remapMediaUris(scene) {
                                        var newVal = it
                                        if (it.scheme == "amproj" || it.scheme == "am-docs") {
                                            val mediaInfo = scene.mediaInfo[it]

                                            if (mediaInfo != null) {
                                                // uriMap is keyed by manifest names, so a match
                                                // needs the manifest name to equal the media's hash.
                                                val mapped = uriMap[mediaInfo.hash]
                                                if (mapped != null) {
                                                    // Points the media at the copied file by name, for
                                                    // example "am:abc.png". The cache entry for that
                                                    // media is updated with the new URI as well.
                                                    newVal = Uri.parse("am:$mapped")
                                                    updateCache(mediaInfo.copy(uri = newVal))
                                                }
                                            }
                                        }
                                        newVal
                                    }

                                    // Each scene gets a new random id, so importing the same
                                    // package twice creates two separate project files.
                                    val id = UUID.randomUUID()

                                    ProjectFiles.projectFile(this, id)
                                        .writeText(serializeScene(mappedScene))

                                    when(scene.type) {
                                        SceneType.SCENE -> {}
                                        SceneType.ELEMENT -> {}
                                    }
                                } catch (e: MalformedSceneException) {
                                    sceneFailed = true
                                }

                            }
                            continue
                        }

                        // Keeps the entry's extension in lower case and puts it after the manifest
                        // name. For example, mapped name "abc" and entry "media/Photo.JPG" give
                        // "abc.jpg". If the name has no dot, substringAfterLast returns the whole
                        // entry name.
                        val fileNameSplit = entry.name.substringAfterLast('.')
                            .lowercase(Locale.ENGLISH)
                        val file = "$mappedName.$fileNameSplit"

                        val importFileHandle = files.resolve(file)
                        // Skips any entry whose resolved path lands outside the media folder, for
                        // example a manifest name containing "../".
                        if (!importFileHandle.canonicalFile.startsWith(files.canonicalFile)) {
                            continue
                        }
                        // An existing file is left untouched but is still recorded in uriMap.
                        if(!importFileHandle.exists()) {
                            FileOutputStream(importFileHandle).use {
                                input.copyTo(it)
                            }
                        }
                        // Keyed by manifest name and holding the stored file name. Scenes read
                        // later look up this map by media hash.
                        uriMap[mappedName] = file
                    }
                    // Thrown only after the loop, so media copied from the package stays on disk
                    // even when the import is reported as failed.
                    if (sceneFailed) {
                        throw MalformedSceneException("Project package has a malformed scene")
                    }
                }
            }
        }

        BackgroundTask.launch { task() }
            .onSuccess {
                progress.dismiss()
                finish()}
            .onError(MalformedSceneException::class) {
                progress.dismiss()
                AlertDialog.Builder(this)
                    .setMessage(R.string.import_failed)
                    .setPositiveButton("OK") { di, _ -> di.dismiss() }
                    .setOnDismissListener { finish() }
                    .create()
                    .show()

            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // EXTRA_STREAM is read first, and the intent's data URI replaces it when one is present.
        var uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
        intent?.data?.let{ uri = it }
        // The MIME type is only consulted for URIs that are neither share links nor ".amproj"
        // packages.
        val mime = intent?.type

        if (uri == null) {
            Toast.makeText(this, "No data received", Toast.LENGTH_LONG).show()
            finish()
        } else {
            uri?.let {
                when(it.scheme) {
                    "alightmotion" -> {
                        // For example, "alightmotion:share/ch1/p42" has the scheme-specific part
                        // "share/ch1/p42". The split below turns that into ["share", "ch1",
                        // "p42"].
                        val path = it.schemeSpecificPart
                        if (!path.startsWith("share/")) {
                            // Invalid share address
                            Toast.makeText(this, "Invalid link", Toast.LENGTH_LONG).show()
                            finish()
                            return
                        }

                        // Each segment is trimmed, and any segments after the third are ignored.
                        val shareInfo = it.schemeSpecificPart.split("/").map{el -> el.trim() }

                        if (shareInfo.size < 3) {
                            // Not enough data in share address
                            Toast.makeText(this, "Invalid link", Toast.LENGTH_LONG).show()
                            finish()
                            return
                        }
                        
                        val channel = shareInfo[1]
                        val id = shareInfo[2]

                        // Catches links where the channel or id is empty, such as "share//p42".
                        if (channel.isBlank() || id.isBlank()) {
                            Toast.makeText(this, "Invalid link", Toast.LENGTH_LONG).show()
                            finish()
                            return
                        }

                        // The dismiss listener runs for Import as well as for Cancel and back.
                        // This flag stops the Import path from finishing the activity while the
                        // download is still running.
                        var imported = false
                        // An opaque share link has no query to read the name from.
                        val name = (if (it.isHierarchical) it.getQueryParameter("n") else null) ?: "?"
                        AlertDialog.Builder(this)
                            .setTitle("Import Project")
                            .setMessage(name)
                            .setNegativeButton("Cancel") {di, _ -> di.dismiss() }
                            .setPositiveButton("Import") {di, _ ->
                                imported = true
                                di.dismiss()
                                showDownloadDialog(channel, id)
                            }
                            .setOnDismissListener {
                                if (!imported) finish()
                            }
                            .create()
                            .show()
                    }
                    else -> {
                        // A URI with no path segment is treated as an empty name, so it is not
                        // taken as a package.
                        if ((it.lastPathSegment ?: "").endsWith(".amproj")) {
                            var imported = false
                            AlertDialog.Builder(this)
                                .setTitle("Framewise: Import Project?")
                                .setMessage("Would you like to import '${it.lastPathSegment}'?")
                                .setNegativeButton("Cancel") {di, _ -> di.dismiss() }
                                .setPositiveButton("Import") {di, _ ->
                                    imported = true
                                    di.dismiss()
                                    importProject(it)
                                }
                                .setOnDismissListener {
                                    if (!imported) finish()
                                }
                                .create()
                                .show()
                        } else {
                            try {
                                when (mime) {
                                    "application/zip" -> {
                                        // Each XML entry counts as a project, an element or a
                                        // failure. Every other entry counts as skipped.
                                        var importProjectCount = 0
                                        var importElementCount = 0
                                        var unimportedCount = 0
                                        var failedImportCount = 0
                                        // If no descriptor can be opened, all counts stay zero and
                                        // the summary dialog below reports "imported 0 files".
                                        contentResolver.openAssetFileDescriptor(it, "r")?.let { fd ->
                                            ZipInputStream(fd.createInputStream()).use {
                                                while (true) {
                                                    val entry = it.nextEntry ?: break
                                                    if (entry.name.endsWith(".xml")) {
                                                        val xml = InputStreamReader(
                                                            it,
                                                            Charsets.UTF_8
                                                        ).readText()
                                                        try {
                                                            val scene = unserializeScene(xml)
                                                            val id = UUID.randomUUID()
                                                            // Each scene is saved under a new random id, whether
                                                            // it is a project or an element.
                                                            ProjectFiles.projectFile(this, id).writeText(serializeScene(scene))
                                                            when (scene.type) {
                                                                SceneType.SCENE -> ++importProjectCount
                                                                SceneType.ELEMENT -> ++importElementCount
                                                            }
                                                        } catch (e: MalformedSceneException) {
                                                            // A malformed entry is counted rather than rethrown,
                                                            // so only IOException from the zip path reaches the
                                                            // outer catch.
                                                            ++failedImportCount
                                                        }
                                                    } else {
                                                        ++unimportedCount
                                                    }
                                                }
                                            }
                                        }
                                        // A toast is shown only for a clean import with nothing
                                        // failed or skipped. For example, 2 projects and 1 element
                                        // give "Imported 2 Projects, 1 Elements". An empty archive
                                        // or any failure goes to the dialog. For instance, 3 XML
                                        // files with one malformed plus one PNG give failed 1,
                                        // skipped 1, imported 2.
                                        if (importProjectCount != 0 && importElementCount == 0 && failedImportCount == 0 && unimportedCount == 0) {
                                            Toast.makeText(
                                                this,
                                                "Imported $importProjectCount Projects",
                                                Toast.LENGTH_LONG
                                            ).show()
                                            finish()
                                        } else if (importProjectCount == 0 && importElementCount != 0 && failedImportCount == 0 && unimportedCount == 0) {
                                            Toast.makeText(
                                                this,
                                                "Imported $importElementCount Elements",
                                                Toast.LENGTH_LONG
                                            ).show()
                                            finish()
                                        } else if (importProjectCount != 0 && importElementCount != 0 && failedImportCount == 0 && unimportedCount == 0) {
                                            Toast.makeText(
                                                this,
                                                "Imported $importProjectCount Projects, $importElementCount Elements",
                                                Toast.LENGTH_LONG
                                            ).show()
                                            finish()
                                        } else {
                                            // The activity finishes when this summary is
                                            // dismissed, not when it is first shown.
                                            AlertDialog.Builder(this)
                                                .setMessage("Failed to import $failedImportCount files\nskipped $unimportedCount files\nimported ${importElementCount + importProjectCount} files")
                                                .setPositiveButton("OK") { di, _ -> di.dismiss() }
                                                .setOnDismissListener { finish() }
                                                .create()
                                                .show()
                                        }
                                        return
                                    }
                                    "application/xml", "text/xml" -> {
                                        val xml = contentResolver.openAssetFileDescriptor(it, "r")?.use { fd ->
                                            fd.createInputStream().use { isp ->
                                                InputStreamReader(isp, Charsets.UTF_8).readText()
                                            }
                                        }
                                            ?: ""
                                        // A MalformedSceneException thrown here leaves the try and
                                        // is reported by the first catch below.
                                        val scene = unserializeScene(xml)
                                        val id = UUID.randomUUID()
                                        ProjectFiles.projectFile(this, id).writeText(serializeScene(scene))
                                        when (scene.type) {
                                            SceneType.SCENE -> Toast.makeText(
                                                this,
                                                "Imported Project",
                                                Toast.LENGTH_LONG
                                            ).show()
                                            SceneType.ELEMENT -> Toast.makeText(
                                                this,
                                                "Imported Element",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                        finish()
                                        return
                                    }
                                    else -> {
                                        // The MIME type is neither zip nor XML, so nothing is read
                                        // from the URI.
                                        showError(AppError.UnsupportedProjectMime, "IA")
                                        finish()
                                    }
                                }
                            } catch (e: MalformedSceneException) {
                                logError(this, "Error importing", e)
                                showError(AppError.MalformedScene, "IA")
                                finish()
                            } catch (e: IOException) {
                                logError(this, "Error importing", e)
                                showError(AppError.ProjectFileIOError, "IA")
                                finish()
                            }
                        }
                    }
                }
            }
        }
    }
}
