package app.project.share

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import app.core.ProjectFiles
import app.core.runInBackground
import app.export.ProjectImportResult
import app.net.logError
import com.prinovo.app.motion.scene.MediaUriInfo
import com.prinovo.app.motion.scene.SceneType
import com.prinovo.app.motion.scene.remapMediaUris
import com.prinovo.app.motion.scene.serializer.MalformedSceneException
import com.prinovo.app.motion.scene.serializer.serializeScene
import com.prinovo.app.motion.scene.serializer.unserializeScene
import com.prinovo.app.motion.scene.updateCache
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipFile

/**
 * The import side of the project share actions. ProjectShareActions.kt (the upload side) is left out of
 * the build; when it joins, importProject moves into its companion object.
 */
internal object ProjectShareActions {
    /**
     * Downloads (http, https) or opens the project package at [uri] and imports it: its projects and
     * elements into the projects folder, its media into the media folder. [onComplete] gets the outcome
     * on the main thread; a package that can't be read counts as one failed import.
     */
    fun importProject(context: Context, uri: Uri, onComplete: (ProjectImportResult) -> Unit) {
        // The package is kept whole in the cache folder: the manifest may sit anywhere in it
        val packageFile = File(context.cacheDir, "projectPackageImport.amcp")
        runInBackground {
            val input = if (uri.scheme == "http" || uri.scheme == "https") URL(uri.toString()).openStream()
                else context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
            input.use { packageFile.outputStream().use { out -> it.copyTo(out) } }
            importPackage(context, packageFile)
        }.onResult(onComplete).onError {
            logError(context, "Error importing", it)
            onComplete(ProjectImportResult(1, listOf(), listOf(), 0, 0, 0, 0, 0))
        }
    }

    private fun importPackage(context: Context, packageFile: File) = ZipFile(packageFile).use { zip ->
        val manifest = zip.getEntry("manifest.txt")?.let { e -> zip.getInputStream(e).reader().use { it.readText() } }
            ?: throw MalformedSceneException("Project package missing manifest")
        val mediaFolder = ProjectFiles.mediaFolder(context)
        // Each manifest line is "<hash>:<entry>"; the entry is stored as "<hash>.<extension>"
        val mediaFiles = mutableMapOf<String, String>()
        val mediaEntries = mutableSetOf<String>()
        var audioCount = 0; var videoCount = 0; var imageCount = 0; var otherCount = 0
        for (line in manifest.lines().filter { it.contains(':') }) {
            val (hash, entryName) = line.split(':', limit = 2)
            val entry = zip.getEntry(entryName) ?: continue
            mediaEntries += entryName
            val extension = entryName.substringAfterLast('.').lowercase(Locale.ENGLISH)
            val file = mediaFolder.resolve("$hash.$extension")
            // A name with path segments could lead outside the media folder
            if (!file.canonicalFile.startsWith(mediaFolder.canonicalFile)) continue
            // The same media (same hash) brought in before is kept
            if (!file.exists()) zip.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } }
            mediaFiles[hash] = file.name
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
}
