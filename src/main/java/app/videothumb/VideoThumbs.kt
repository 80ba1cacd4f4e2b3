package app.videothumb

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.net.logWarning
import java.io.IOException

/**
 * The thumbnail of video [uri] at [timeMs] of its own time, to [onReady] on the main thread: from
 * ThumbnailCache2, else made on the thumbnail thread from the key frame at or before that time and
 * kept there for every time up to the next key frame. Nothing is made while playback or an export
 * holds the queue.
 */
fun loadVideoThumb(context: Context, uri: Uri, timeMs: Int, onReady: (Bitmap) -> Unit) {
    ThumbnailCache2.cachedThumb(uri, timeMs)?.let { return onReady(it) }
    val app = context.applicationContext
    BackgroundTaskRunner.queue.put(Runnable {
        if (!ActiveThreads.running) return@Runnable
        val thumb = makeVideoThumb(app, uri, timeMs) ?: return@Runnable
        ThumbnailCache2.insert(uri to thumb.prevIdrMs, thumb)
        // Indexed by the time asked for too, which may lie in a later slot than its key frame
        if (timeMs != thumb.prevIdrMs) ThumbnailCache2.insert(uri to timeMs, thumb)
        Handler(Looper.getMainLooper()).post { onReady(thumb.bm) }
    })
}

/** The frame of the key frame at or before [timeMs], with the times it stands for; null when the video can't be read. */
private fun makeVideoThumb(context: Context, uri: Uri, timeMs: Int): CachedVideoThumbValue? {
    val extractor = MediaExtractor()
    val retriever = MediaMetadataRetriever()
    return try {
        extractor.setDataSource(context, uri, null)
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
        } ?: return null
        extractor.selectTrack(track)
        extractor.seekTo(timeMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        val prevUs = extractor.sampleTime.coerceAtLeast(0L)
        extractor.seekTo(prevUs + 1, MediaExtractor.SEEK_TO_NEXT_SYNC)
        // After the last key frame there is no sample: its frame stands to the end
        val nextMs = extractor.sampleTime.takeIf { it > prevUs }?.let { (it / 1000).toInt() } ?: Int.MAX_VALUE
        retriever.setDataSource(context, uri)
        val bm = retriever.getFrameAtTime(prevUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
        CachedVideoThumbValue(bm, uri, (prevUs / 1000).toInt(), nextMs)
    } catch (e: IOException) {
        logWarning(uri, "no thumbnail of $uri", e)
        null
    } catch (e: RuntimeException) {
        // a task that throws would end the thumbnail thread
        logWarning(uri, "no thumbnail of $uri", e)
        null
    } finally {
        extractor.release()
        retriever.release()
    }
}
