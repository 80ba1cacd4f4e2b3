package media

import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import app.core.ContextProvider
import media.codec.getBitrate
import media.codec.getChannelCount
import media.codec.getColorFormat
import media.codec.getHeight
import media.codec.getLevel
import media.codec.getMime
import media.codec.getProfile
import media.codec.getRotationDegrees
import media.codec.getTrackFormats
import media.codec.getWidth
import java.io.FileNotFoundException
import java.io.IOException

/** What probing a media file gave. */
sealed interface MediaSource

/** A readable media file; unknown numbers are -1, unknown texts null. */
data class MediaFile(
    val uri: Uri,
    val filename: String?,
    val title: String?,
    val album: String?,
    val mime: String?,
    val size: Long,
    val durationUs: Long,
    val width: Int,
    val height: Int,
    val orientation: Int,
    val bitRate: Int,
    val channels: Int,
    val channelMask: Int,
    val videoInfo: VideoInfo?
) : MediaSource {
    val durationMs: Long get() = durationUs / 1000
    val duration: Long get() = durationMs
    val bitrateInfo: BitRate? get() = if (bitRate > 0) BitRate(bitRate) else null
}

/** A known bit rate in bits per second. */
@JvmInline
value class BitRate(val value: Int)

/**
 * The first video track: frameRate in frames per hundred seconds, duration in µs.
 */
data class VideoInfo(
    val width: Int,
    val height: Int,
    val frameRate: Int,
    val duration: Long,
    val profile: Int,
    val level: Int,
    val colorFormat: Int,
    /** The track's MIME type. */
    val type: String? = null,
    /** Time between key frames in µs as the track states it; -1 when it does not. */
    val idrInterval: Long = -1
) {
    val isValid: Boolean get() = width > 0 && height > 0
}

/** The file opened but could not be read as media. */
data class ProbeFailure(val uri: Uri, val cause: IOException) : MediaSource

/**
 * Reads the tracks and tags of the media at uri, or an image's size. A file that can't be opened
 * throws FileNotFoundException (or SecurityException); one that opens but isn't media gives
 * ProbeFailure.
 */
fun probeMedia(contentResolver: ContextProvider, uri: Uri): MediaSource {
    val afd = contentResolver.openAssetFileDescriptor(uri, "r") ?: throw FileNotFoundException(uri.toString())
    val extractor = MediaExtractor()
    val retriever = MediaMetadataRetriever()
    return try {
        extractor.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        retriever.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        val formats = extractor.getTrackFormats()
        if (formats.isEmpty()) probeImage(contentResolver, uri, afd.length)?.let { return it }
        val video = formats.firstOrNull { getMime(it)?.startsWith("video/") == true }
        val audio = formats.firstOrNull { getMime(it)?.startsWith("audio/") == true }
        val (filename, size) = openableInfo(contentResolver, uri) ?: (uri.lastPathSegment to afd.length)
        MediaFile(
            uri, filename,
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: formats.firstOrNull()?.let(::getMime),
            size,
            formats.maxOfOrNull { durationOf(it) } ?: -1L,
            video?.let(::getWidth) ?: -1,
            video?.let(::getHeight) ?: -1,
            video?.let(::getRotationDegrees) ?: 0,
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull()
                ?: video?.let(::getBitrate) ?: -1,
            audio?.let(::getChannelCount) ?: -1,
            audio?.takeIf { it.containsKey(MediaFormat.KEY_CHANNEL_MASK) }?.getInteger(MediaFormat.KEY_CHANNEL_MASK) ?: -1,
            video?.let {
                VideoInfo(
                    getWidth(it), getHeight(it), framesPerHundredSeconds(it), durationOf(it),
                    getProfile(it) ?: -1, getLevel(it) ?: -1, getColorFormat(it) ?: -1, getMime(it),
                    if (it.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) (it.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL).toDouble() * 1e6).toLong() else -1L
                )
            }
        )
    } catch (e: IOException) {
        probeImage(contentResolver, uri, afd.length) ?: ProbeFailure(uri, e)
    } finally {
        retriever.release()
        extractor.release()
        afd.close()
    }
}

/** An image's size, type and EXIF rotation, read from its header; null when it is no image. */
private fun probeImage(contentResolver: ContextProvider, uri: Uri, length: Long): MediaFile? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    val orientation = try {
        contentResolver.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
    } catch (e: IOException) { null }
    val rotation = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
    val (filename, size) = openableInfo(contentResolver, uri) ?: (uri.lastPathSegment to length)
    return MediaFile(uri, filename, null, null, bounds.outMimeType, size, -1L, bounds.outWidth, bounds.outHeight, rotation, -1, -1, -1, null)
}

private fun durationOf(format: MediaFormat): Long =
    if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else -1L

/** The frame rate key holds an integer or a float, depending on the extractor; -1 when absent. */
private fun framesPerHundredSeconds(format: MediaFormat): Int {
    if (!format.containsKey(MediaFormat.KEY_FRAME_RATE)) return -1
    return try {
        format.getInteger(MediaFormat.KEY_FRAME_RATE) * 100
    } catch (e: ClassCastException) {
        Math.round(format.getFloat(MediaFormat.KEY_FRAME_RATE) * 100)
    }
}

/** Display name and size from a content provider; null for uris no provider answers for. */
private fun openableInfo(contentResolver: ContextProvider, uri: Uri): Pair<String?, Long>? =
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
        if (!it.moveToFirst()) null else it.getString(0) to (if (it.isNull(1)) -1L else it.getLong(1))
    }

object MediaFactory {
    fun readMediaInfo(contentResolver: ContextProvider, uri: Uri): MediaSource = probeMedia(contentResolver, uri)

    fun hasAudio(file: MediaFile): Boolean = file.channels > 0
}
