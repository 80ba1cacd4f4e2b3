/*
 * Packages queued scene files and the media they reference into one ZIP, and computes a combined
 * hash over the same content. Scenes are queued with addEntry. computeHashAsync and exportPackage
 * each run in a runInBackground block that re-reads every queued scene and calls buildMediaMap to
 * give each referenced media URI a unique file name. Their results reach the caller through
 * onResult. Export writes the media entries first, then the scenes with their URIs rewritten to
 * those names, then a manifest, and posts progress and size callbacks to the main looper.
 */
package app.export

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.core.ContextProvider
import app.core.runInBackground
import app.core.scaledWithin
import app.core.sha1Bytes
import app.core.toHex
import app.net.logDebug
import com.prinovo.app.motion.scene.MediaUriInfo
import com.prinovo.app.motion.scene.effectIdsSequence
import com.prinovo.app.motion.scene.externalMediaSequence
import com.prinovo.app.motion.scene.remapMediaUris
import com.prinovo.app.motion.scene.sha1
import com.prinovo.app.motion.scene.updateCache
import com.prinovo.app.motion.scene.serializer.serializeScene
import com.prinovo.app.motion.scene.serializer.unserializeScene
import media.MediaFile
import media.ProbeFailure
import media.probeMedia
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Collects scene files together with the media they reference and
 * writes them into a single ZIP package.
 */
class ScenePackager {

    /**
     * Queued scenes in insertion order; exportPackage writes them in this order, while the hash
     * sorts them by id.
     */
    private val entries = mutableListOf<EditFragment>()
    /**
     * Main-looper handler, so progress and size callbacks run on the main thread rather than the
     * worker.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Parses each scene, seeds the media cache from its mediaInfo and gathers its external media
     * URIs, deduplicated. Each URI is resolved from the cache, or probed and then cached; a failed
     * probe yields a bare MediaUriInfo. A probed bitrate is multiplied by 100, or set to -1 when
     * absent. The set is mutated to hold every chosen name, and the result maps the source URI to
     * its packaged name.
     */
    private fun buildMediaMap(
        contentResolver: ContextProvider,
        set: MutableSet<String>
    ) = entries.asSequence().map { entry -> unserializeScene(entry.file.readText()).also { scene -> scene.mediaInfo.values.forEach { updateCache(it) } } } // Seed the media cache from the scene
        .flatMap { externalMediaSequence(it) }
        .toSet()               // ensure uniqueness
        .map { cachedUri -> MediaUriInfo.fromCache(cachedUri) ?: run { when(val cachedMedia = probeMedia(contentResolver, cachedUri)) {
            is MediaFile -> MediaUriInfo(cachedUri, cachedMedia.filename, cachedMedia.title, cachedMedia.mime, cachedMedia.size,
                album = cachedMedia.album, duration = cachedMedia.duration, channels = cachedMedia.channels, channelMask = cachedMedia.channelMask,
                bitrate = cachedMedia.bitrateInfo?.let { it.value * 100 } ?: -1).also { updateCache(it) }
            is ProbeFailure -> MediaUriInfo(cachedUri)
        } } }
        .associate { info ->

            // Determine preferred filename
            val filename = (info.filename ?: info.title ?: info.uri.lastPathSegment ?: info.uri.schemeSpecificPart).also { if(it == null) logDebug { "NULL PATH: $info" } }!!
            // The name comes from the first non-null of filename, title, last path segment and
            // scheme-specific part; if all are null, the !! throws.
            val file = File(filename)
            // Taken from the name's own extension when it has one, otherwise from the MIME table;
            // unlisted types get an empty string.
            val baseName = if(file.extension.isNotBlank()) file.extension else when (info.mime) {
                "image/jpeg" -> ".jpg"
                "image/webp" -> ".webp"
                "image/bmp" -> ".bmp"
                "image/gif" -> ".gif"
                "image/png" -> ".png"
                "audio/mp3", "audio/mpeg" -> ".mp3"
                "video/mp4" -> ".mp4"
                else -> ""
            }
            // Takes the first candidate not already used; first() throws NoSuchElementException if
            // no candidate is free.
            val chosen = candidateFileNames(
                file.nameWithoutExtension,
                baseName
            ).first { it !in set }
            // Recording the name stops later media in the same call from reusing it.
            set.add(chosen)

            info.uri to PackagedMedia(info, chosen)
        }

    /** Queue a scene file for packaging */
    fun addEntry(id: String, file: File) {
        // Duplicate ids or files are not filtered out.
        entries.add(EditFragment(id, file))
    }

    /** Compute a hash over the queued scenes and their media. */
    fun computeHashAsync(contentResolver: ContextProvider, onComplete: (String) -> Unit) {
        runInBackground {

            // A fresh name set per call, so the same entries and cache produce the same names as
            // exportPackage.
            val mediaSet: MutableSet<String> = mutableSetOf()
            val mediaMap = buildMediaMap(contentResolver, mediaSet)

            // Stash computed hashes
            val md5map = LinkedHashMap<Uri, String>()

            // Accumulates "/size/hash" for each readable media file and then "/P/sha1" for each
            // scene; the string is hashed at the end.
            var fileString = ""
            // Sorting by packaged name keeps the hash independent of map order.
            mediaMap.values.sortedBy { it.fileName }.forEach { cachedFile ->
                val fileDescriptor = try {
                    contentResolver.openAssetFileDescriptor(cachedFile.info.uri, "r")
                } catch (fnf: FileNotFoundException) {
                    // Media that cannot be opened is skipped and contributes nothing to the hash.
                    null
                } ?: return@forEach

                fileDescriptor.use { fd ->
                    fd.createInputStream().use { inputStream ->
                        val entrySize = Math.max(1L, cachedFile.info.size)
                        val md5 = inputStream.hashBytes().toHex()
                        md5map[cachedFile.info.uri] = md5
                        // Caches the content hash against the URI for later lookups.
                        updateCache(MediaUriInfo(cachedFile.info.uri, hash = md5))
                        // Sizes are clamped to at least 1, so an unknown size of 0 appears as
                        // "/1/…".
                        fileString += "/${entrySize}/${md5}"
                    }
                }
            }

            // Add scene hashes
            entries.sortedBy { it.id }.forEach {
                // Scenes contribute in id order.
                unserializeScene(it.file.readText()).let { loadedMedia ->
                    fileString += "/P/${loadedMedia.sha1}"
                }
            }

            logDebug { "ASP hashes: $fileString" }
            // The result is the hex form of sha1Bytes over the accumulated string.
            fileString.sha1Bytes().toHex()
        }.onResult { md5 -> onComplete(md5) }
    }

    /** Package all queued entries into the output ZIP file */
    fun exportPackage(
        contentResolver: ContextProvider,
        targetFile: File,
        sizeCallback: (Long, Long) -> Unit,
        progressCallback: (Int, Int) -> Unit,
        onComplete: (Set<String>, Int) -> Unit
    ) {
        runInBackground {

            // Fails with IllegalStateException rather than overwriting an existing file.
            check(!targetFile.exists())
            targetFile.parentFile.mkdirs()

            // Collect the effects used and the highest scene format version
            var suggestedVer = 0
            // suggestedVer becomes the highest formatVersion, but only once toSet has consumed the
            // sequence.
            val effectsUsed: Set<String> = entries.asSequence()
                .map { entry -> unserializeScene(entry.file.readText()).also { scene -> suggestedVer = Math.max(suggestedVer, scene.formatVersion) } }
                .flatMap { effectIdsSequence(it) }
                .toSet()               // ensure uniqueness

            val mediaSet: MutableSet<String> = mutableSetOf()
            val mediaMap = buildMediaMap(contentResolver, mediaSet)

            // Progress units are one per 2048 bytes, at least 1 per media. For example, 5,000,000
            // bytes gives 2441 units and 1,000 bytes gives 1.
            val approxSizes = mediaMap.values.sumOf { Math.max(1L, it.info.size / 2048L).toInt() }
            var progress = 0
            // The posted lambda reads progress when it runs, not when it is posted.
            mainHandler.post { progressCallback(progress, approxSizes) }

            // Stash computed hashes
            val md5map = LinkedHashMap<Uri, String>()

            // Total raw bytes of all media; used for the 75% size floor below.
            val total = mediaMap.values.sumOf { it.info.size }
            var writtenBytes = 0L
            var reportedSize = 0L

            // Expected final compressed size, this calculation is very rough
            var estimatedSize = 0L
            // JPEG, WebP and PNG images are decoded, scaled within 1080×1080 and compressed as
            // WebP at quality 80 to estimate their size. Other media adds its raw size. Images
            // that cannot be opened or decoded add nothing.
            mediaMap.values.forEach { estimatedSize += when { it.info.mime in setOf("image/jpeg", "image/webp", "image/png") -> {
                val descriptor = try { contentResolver.openAssetFileDescriptor(it.info.uri, "r") } catch (fnf: FileNotFoundException) { null } ?: return@forEach
                descriptor.use { fd ->
                    val baos = ByteArrayOutputStream()
                    val bitmap = BitmapFactory.decodeFileDescriptor(fd.fileDescriptor) ?: return@forEach
                    bitmap.scaledWithin(1080, 1080).compress(Bitmap.CompressFormat.WEBP, 80, baos)
                    baos.size().toLong()
                }

            } else -> it.info.size } }

            FileOutputStream(targetFile).use { fileOutputStream ->
                ZipOutputStream(fileOutputStream).use { zipOutputStream ->

                    // 2nd pass to stream the media files to disk with compression
                    mediaMap.values.forEach { zip ->

                        mainHandler.post { progressCallback(progress, approxSizes) }
                        logDebug { "Packaging: $zip" }

                        val fileDescriptor = try {
                            contentResolver.openAssetFileDescriptor(zip.info.uri, "r")
                        } catch (fnf: FileNotFoundException) {
                            null
                        }

                        // Starts at the current progress, so an unopenable file does not advance
                        // it.
                        var entryProgress = progress
                        fileDescriptor?.use { fd ->
                            zipOutputStream.putNextEntry(ZipEntry(zip.fileName))
                            fd.createInputStream().use { inputStream ->
                                val entrySize = Math.max(1L, zip.info.size)
                                val md5 = inputStream.copyToHashing(zipOutputStream) { bytesProcessed ->
                                    entryProgress = progress + Math.max(1L, Math.min(entrySize, bytesProcessed) / 2048L).toInt()
                                    mainHandler.post { progressCallback(entryProgress, approxSizes) }
                                    // Bytes flushed to the target file so far.
                                    writtenBytes = targetFile.length()
                                    // Never reports less than 75% of the raw total. sizeCallback
                                    // fires only after more than 512 KiB of growth since the last
                                    // report.
                                    val newVal = Math.max(total * 75 / 100, writtenBytes) // Compression rate unknown, so guess
                                    if(newVal > reportedSize + 512L * 1024L) { reportedSize = newVal; mainHandler.post { sizeCallback(newVal, estimatedSize) }}
                                }.toHex()

                                md5map[zip.info.uri] = md5
                                updateCache(MediaUriInfo(zip.info.uri, hash = md5))
                            }
                        }
                        // Carries this entry's progress forward as the base for the next one.
                        progress = entryProgress
                    }

                    // Write scenes with remapped media URIs
                    entries.forEach {
                        // Metadata for the remapped URIs, serialized along with this scene.
                        val mediaInfo = LinkedHashMap<Uri, MediaUriInfo>()
                        val scene = unserializeScene(it.file.readText())
                        // URIs found in mediaMap become "amproj:<name>"; any other URI is left
                        // unchanged.
                        val processed = remapMediaUris(scene) { uri ->
                            mediaMap[uri]?.fileName?.let { newName ->
                                val newUri = Uri.parse("amproj:${newName}")

                                // Metadata is copied only when the cache knows the URI, and the
                                // hash is missing for media that was skipped.
                                MediaUriInfo.fromCache(uri)?.apply {
                                    mediaInfo[newUri] = copy(uri = newUri, hash = md5map[this.uri])
                                }
                                newUri
                        } ?: uri }

                        val bytes = serializeScene(processed, true, mediaInfo).toByteArray(Charsets.UTF_8)
                        // Scene file names must be distinct, because ZipOutputStream rejects
                        // duplicate entry names.
                        zipOutputStream.putNextEntry(ZipEntry(it.file.name))
                        zipOutputStream.write(bytes)
                    }

                    // Manifest
                    zipOutputStream.putNextEntry(ZipEntry("manifest.txt"))
                    // One "hash:name" line for each media file actually written, in writing order.
                    val ext = md5map.entries.mapNotNull { e ->
                        val outName = mediaMap[e.key]?.fileName
                        outName?.let { "${e.value}:$it" }
                    }
                    val text = ext.joinToString("\n")
                    zipOutputStream.write(text.toByteArray(Charsets.UTF_8))
                }
            }

            // Reports completion as full progress after the ZIP is closed.
            mainHandler.post { progressCallback(approxSizes, approxSizes) }

            // Handed to onComplete as the effects used and the suggested format version.
            Pair(effectsUsed, suggestedVer)

        }.onResult { (effects, version) -> onComplete(effects, version) }
    }

}
