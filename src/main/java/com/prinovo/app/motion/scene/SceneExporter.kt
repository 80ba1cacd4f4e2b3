/*
 * Renders a Scene into an output file, frame by frame, on a background thread and reports progress
 * and the outcome through callbacks. The constructor checks the parameters. start() runs export()
 * once on a new thread, and cancel() sets a flag that the frame loop reads. For each frame,
 * export() picks a format-specific ExportContext, loads the scene's media into a MediaCoordinator,
 * puts the decoded video textures into a TextureCache, renders the scene on the GPU and then feeds
 * audio up to the frame's timestamp. Cleanup releases the context and then the coordinator,
 * deletes the file after a cancel or media errors, and reports to onComplete.
 */
package com.prinovo.app.motion.scene

import android.content.Context
import app.core.ContextProvider
import app.gl.render.FrameTextureCacheSource
import app.gl.render.TextureCache
import app.media.EncodeResult
import app.media.ErrorRange
import app.media.MediaCoordinator
import media.summaryOf
import app.net.logDebug
import app.net.logError
import app.net.logToCrashlytics
import app.videothumb.ThumbnailCache2
import com.prinovo.gl.PixelFormat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.FirebasePerformance as PerformanceMonitor
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * onProgress and onComplete are called on the export thread, not on the thread that called
 * start().
 */
class SceneExporter(context: Context, val scene: Scene, val exportPath: File,
                    val exportParams: ExportParams,
                    val onProgress: (progress: Int, total: Int) -> Unit,
                    val onComplete: (canceled: Boolean, error: Throwable?, encodeResult: EncodeResult?) -> Unit) {
    private val appContext = context.applicationContext
    private val contentResolver = ContextProvider(appContext)
    /**
     * Volatile because cancel() writes it from another thread while the export thread reads it
     * once per frame.
     */
    @Volatile private var canceled = false
    /**
     * Holds the coordinator's pending errors once they stop the frame loop; if it is non-null, the
     * file is deleted and a RuntimeException built from the first error is reported.
     */
    private var errors: List<ErrorRange>? = null
    private var started = false
    init {
        checkParams()
    }

    fun cancel() {
        canceled = true
    }

    private fun checkParams() {
        logDebug(this) { "checkParams" }
        // Each failed require throws IllegalArgumentException from the constructor, so an invalid
        // exporter is never created.
        require(!exportPath.exists()) { "Export file already exists" }
        require(exportParams.startFrame >= 0) {"Invalid export start frame: ${exportParams.startFrame}"}
        // endFrame is exclusive: startFrame 0 and endFrame 1 export exactly one frame.
        require(exportParams.endFrame > exportParams.startFrame) { "End frame must be greater than start frame: ${exportParams.startFrame}/${exportParams.endFrame}"}
    }

    private fun export() {
        logDebug(this) { "export IN : $exportParams" }
        logToCrashlytics("begin export: $exportParams")
        ThumbnailCache2.drainQueue()
        // Created before the try so that the finally block can release it.
        val ectx = prepareExportContext()
        var mediaCoordinator: MediaCoordinator? = null
        var encodeResult: EncodeResult? = null
        var exportError: Throwable? = null
        var textureCache: TextureCache? = null
        try {
            ectx.init()
            val gctx = ectx.gctx
            // The GL context must be current on this thread before the TextureCache is created or
            // any surface texture is acquired.
            gctx.makeCurrent()
            val cache = TextureCache(gctx, PixelFormat.RGB_888)
            textureCache = cache
            val audioChans = exportParams.audioChannelCount
            val audioRate = exportParams.audioSampleRate
            mediaCoordinator = MediaCoordinator(contentResolver, forExport = true, audioSampleRate = audioRate, audioChannelCount = audioChans,
                videoFrameRate = scene.framesPerHundredSeconds / 100.0)
            val mediaComp = makeMediaComp(scene, contentResolver)
            mediaCoordinator.loadComposition(makeMediaComp(scene, contentResolver))
            // Because it is taken before any frame is encoded, this summary is passed to
            // onComplete even when a later frame fails.
            encodeResult = summaryOf(mediaComp)

            // Sized for one frame of coordinator audio and read as little-endian samples.
            val audioBuff = ByteBuffer.allocate(mediaCoordinator.frameBytes).also { it.order(ByteOrder.LITTLE_ENDIAN) }
            logDebug(this) {"============ EXPORT FRAMES from ${exportParams.startFrame} through ${exportParams.endFrame} ============"}
            for (exportFrame in exportParams.startFrame..exportParams.endFrame-1) {
                if (canceled) break
                val progress = exportFrame - exportParams.startFrame
                logDebug(this) {"-- FRAME $exportFrame ($progress) -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- --"}
                // Frame timestamp in nanoseconds, relative to startFrame; with fphs 3000 (30 fps),
                // progress 3 gives 3 * 100,000,000,000 / 3000 = 100,000,000 ns.
                val pts = progress * 1_000_000_000L * 100 / exportParams.fphs
                // Errors are checked both before and after the seek, so a failed decode stops the
                // loop before anything is rendered or encoded for that frame.
                if (mediaCoordinator.pendingErrors.isNotEmpty()) {errors = mediaCoordinator.pendingErrors; break;}
                cache.prepareFrame()
                cache.frameIndex = -1
                // The callback runs once for each track that delivers a decoded video frame during
                // the seek.
                mediaCoordinator.seekAndWait(exportFrame) { trackId, texture, texWidth, texHeight ->
                    // update the texture cache with the newly decoded video frame of this track
                    logDebug(this) { "updateTextureCache:CB:IN ($trackId)" }
                    val surfaceTex = gctx.acquireSurfaceTexture(texture!!, texWidth, texHeight)
                    surfaceTex.updateTexImage()
                    surfaceTex.timestampNanos.also {texNanos ->
                        val texPtsMillis = (texNanos / (1_000_000)).toInt()
                        val ptsFrame = (texPtsMillis.toLong() * scene.framesPerHundredSeconds / 100_000L).toInt()
                        // Only tracks whose scene element has a fillVideo URI update the cache;
                        // other tracks are ignored.
                        val fillVideoUri = nestedElementById(scene, trackId)?.fillVideo
                        fillVideoUri?.also{
                            cache.updateTextureCache(it, trackId, ptsFrame, surfaceTex)
                        }
                        logDebug(this) { "VCACHEFRAME: updateTextureCache($exportFrame) >ptsFrame=$ptsFrame trackId=$trackId fillVideoUri=$fillVideoUri  textureCache=$cache texPtsMillis=$texPtsMillis texPtsNanos=$texNanos"}
                    }
                }
                logDebug(this) {"After advanceToFrame ($exportFrame)"}
                if (mediaCoordinator.pendingErrors.isNotEmpty()) {errors = mediaCoordinator.pendingErrors; break;}
                ectx.beginFrame(pts)
                renderFrame(ectx, exportFrame, cache, exportParams.opaque)

                // Audio is read in frame-sized chunks until its timestamp reaches the video pts;
                // the do-while always processes at least one chunk per frame.
                do {
                    // The rewind before the read resets the buffer for filling, and the one after
                    // it lets processAudioBuffer read from the start.
                    audioBuff.rewind()
                    logDebug(this) { "process audio for frame=$exportFrame; pts=$pts"}
                    val audioPts = mediaCoordinator.readAudioInto(audioBuff)
                    audioBuff.rewind()
                    logDebug(this) { "got audio data; audioPts=$audioPts pts=$pts"}
                    ectx.processAudioBuffer(audioPts, audioBuff)
                    logDebug(this) { "processed audio data; audioPts=$audioPts pts=$pts"}
                } while (audioPts < pts)
                logDebug(this) { "finished audio for frame=$exportFrame"}
                ectx.endFrame()
                // progress is zero-based, so for frames 10 to 20 the calls run from 0 to 9 with a
                // total of 10.
                onProgress(progress, exportParams.endFrame - exportParams.startFrame)
            }

            // Cleared before close so the catch block cannot close the cache a second time.
            textureCache = null
            cache.close()
            // End of stream is signalled only when the loop ran to the end without a cancel or
            // media errors.
            if (!canceled && errors == null) {
                ectx.processEOS()
            }
        } catch (e: Exception) {
            logError(this, "Media encode fail", e)
            exportError = e
            // runCatching keeps a failure in close from replacing the original exception.
            runCatching { textureCache?.close() }
        } finally {
            try {
                // The nested finally releases the coordinator even when ectx.release() throws.
                try {
                    ectx.release()
                } finally {
                    mediaCoordinator?.release()
                }
            } catch (e: Throwable) {
                // detachFromGLContext failures during release are only logged and do not count as
                // an export error.
                if (e is RuntimeException && e.message?.contains("detachFromGLContext") == true) {
                    logError(this, "Ignoring error during detachFromGLContext", e)
                }
                else {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    logError(this, "Error while releasing export context", e)
                    // A release failure becomes the reported error only if no earlier failure was
                    // recorded.
                    if (exportError == null) exportError = e
                }
            }
        }
        if (canceled || errors != null)
            exportPath.delete();
        // exportError takes precedence; otherwise media errors become a RuntimeException;
        // otherwise the result is null.
        val finalExError = if (errors == null || exportError != null) exportError else {
            RuntimeException(errors?.firstOrNull()?.appError?.message ?: "Unknown Error")
        }
        logToCrashlytics("completed export: canceled=${canceled}; errors=${errors?.size ?: 0} exportError=${finalExError?.let{it.javaClass.simpleName + " " + it.message}};  $exportParams")
        onComplete(canceled, finalExError, encodeResult)
        logDebug(this) { "export OUT" }
    }

    private fun renderFrame(exportContext: ExportContext, exportFrame: Int, textureCache: FrameTextureCacheSource, opaque: Boolean) {
        val perfTrace = PerformanceMonitor.getInstance().newTrace("export_render_frame")
        perfTrace.start()
        // For a differing rate, export fphs 3000 and scene fphs 6000 map frame 3 to (300000 +
        // 50000) / 3000 = 116, a time sampled half a frame late, then 116 * 6000 / 100000 = 6.
        val gctx = exportContext.gctx
        // map the export frame onto the scene's own frame rate
        val sceneFrame = if (scene.framesPerHundredSeconds == exportParams.fphs) exportFrame else
            (((exportFrame * 1_000_00L + 500_00L) / max(1, exportParams.fphs)).toInt().toLong() * scene.framesPerHundredSeconds / 1_000_00L).toInt()
        gctx.viewportOffset = Vector2D(0f, 0f)
        // Paired with sweepRecyclables after the render, around a single scene render.
        gctx.resetUsedRecyclables()
        scene.renderWithGpu(contentResolver, sceneFrame,
                gctx.viewportWidth, gctx.viewportHeight,
                gctx.viewportWidth, gctx.viewportHeight, gctx, textureCache, RenderMode.EXPORT, EMPTY_SCENE_SELECTION, 0, EditEnv(), opaque = opaque,
                visibilityOverrides = true, viewportRect = Rectangle(0f, 0f, scene.width.toFloat(), scene.height.toFloat()), exportParams = exportParams,
                renderSettings = RenderSettings(exportMode = true))
        gctx.sweepRecyclables()
        perfTrace.stop()
    }

    /**
     * Video formats share MediaCodecExportContext and the image formats split into zipped and
     * plain contexts; M4A throws NotImplementedError.
     */
    fun prepareExportContext(): ExportContext = when (exportParams.format) {
        ExportFormat.VIDEO_3GPP,
        ExportFormat.VIDEO_MPEG4,
        ExportFormat.VIDEO_WEBM -> MediaCodecExportContext(exportPath, exportParams, appContext)
        ExportFormat.M4A -> throw NotImplementedError()
        ExportFormat.GIF -> NativeGIFExportContext(exportPath, exportParams, appContext)
        ExportFormat.PNG_ZIP,
        ExportFormat.WEBP_ZIP,
        ExportFormat.JPEG_ZIP -> ImgSeqInZipExportContext(exportPath, exportParams, appContext)
        ExportFormat.PNG_PLAIN,
        ExportFormat.WEBP_PLAIN,
        ExportFormat.JPEG_PLAIN -> ImgExportContext(exportPath, exportParams, appContext)
    }

    fun start() {
        // A second call throws IllegalStateException; each exporter exports only once.
        check(!started)
        started = true
        thread {export()}
    }
}
