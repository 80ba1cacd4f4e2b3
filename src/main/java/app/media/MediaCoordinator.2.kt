/*
 * Builds one worker per video track that opens the clip, decodes it with a VideoDecoderTask into a
 * Surface backed by a SurfaceTexture, and hands each available frame to textureCacheUpdater if one
 * is set, otherwise to the scene renderer. A caller sets a time with setPosition and then calls
 * decodeNextFrame. That call asks the decoder for the matching timestamp and records the
 * request-to-actual result in requestToActualTimeByUri, which all workers share. Frame callbacks
 * arrive on workerHandler. Workers read exportMode, renderer, textureCacheUpdater, stage and
 * prerollTime from the coordinator, and release frees everything they opened, once.
 */
package app.media

import android.content.res.AssetFileDescriptor
import android.graphics.SurfaceTexture
import android.view.Surface
import app.gl.render.GlTextures
import app.net.logDebug
import app.net.logWarningLazy
import com.prinovo.app.motion.error.AppError
import com.prinovo.app.motion.scene.SceneRenderer
import java.io.FileNotFoundException
import java.util.TreeMap
import java.util.concurrent.LinkedBlockingQueue
import media.codec.DefaultDemuxer
import media.codec.Demuxer
import video.decoder.VideoDecoderTask

/**
 * Coordinates the video track workers used for preview and export rendering.
 */
class MediaCoordinator constructor(
        val composition: MotionDocument,
        val contentResolver: MediaContentResolver,
        private val instanceId: Long,
        private val prerollTime: Long
) {

    /**
     * Picks the decoder name prefix and makes frame callbacks wait until textureCacheUpdater is
     * non-null.
     */
    var exportMode = false
        private set
    var renderer: SceneRenderer? = null
        private set
    /**
     * Handler on which every worker's frame-available callbacks are delivered.
     */
    private var workerHandler = InternalHandler()
    /**
     * Holds VIDEO_REQUEST_FRAME while decodeNextFrame is requesting a frame, and its previous
     * value otherwise.
     */
    private var stage: Stage? = null

    /**
     * Receives decoded frames instead of the scene renderer when set; required in export mode.
     */
    private var textureCacheUpdater: ((Long, SurfaceTexture, Int, Int, LinkedBlockingQueue<Long>) -> Unit)? = null

    enum class Stage {
        VIDEO_REQUEST_FRAME
    }

    /**
     * Only logs entry and exit; it stops no workers.
     */
    fun onStop() {
        logDebug { "MediaCoord onStop IN" }
        logDebug { "MediaCoord onStop OUT" }
    }

    /**
     * All setup runs in init. If the uri is missing or has no video track with a format, no
     * texture, surface or decoder is created, and isFinished then reports true.
     */
    private fun makeVideoWorker(videoTrack: TrackInfo): MediaTrack {
        logDebug { "Make worker track: ${videoTrack.id}/${videoTrack.label}" }
        return object : MediaTrack {
            var playTime = 0L
                private set
            override val track: TrackInfo = videoTrack
            /**
             * Volatile because frame callbacks run on workerHandler. -1 means nothing has been
             * bound yet, and when it equals requestedTime the last request has been satisfied.
             */
            @Volatile
            private var boundTime = -1L
            private var requestedTime = -1L
            private var surfaceTexture: SurfaceTexture? = null
            private var surface: Surface? = null
            private var videoDecoderTask: VideoDecoderTask? = null
            private var sourceFd: AssetFileDescriptor? = null
            /**
             * Set at the end of init even when no decoder was built. Cleared by release, so
             * callbacks stop and a second release does nothing.
             */
            private var alive = false

            init {
                logDebug { ">>> INIT VIDEO TRACK: '${videoTrack.uri}' <<< \n" }
                val demuxer: Demuxer = DefaultDemuxer()
                // Only FileNotFoundException is turned into "no tracks". Any other failure from
                // opening or demuxing propagates out of construction.
                val videoTracks = try {
                    val afd = contentResolver.openAssetFileDescriptor(videoTrack.uri, "r")
                    sourceFd = afd
                    logDebug {
                        "makeVideoWorker: afd(fd=${afd.fileDescriptor} startOffs=${afd.startOffset} len=${afd.length}" +
                                " declaredLen=${afd.declaredLength} extras=${afd.extras})"
                    }
                    // Passing startOffset and length limits reading to the asset's region when the
                    // descriptor points into a larger file.
                    demuxer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    logDebug { "After set data source; tracks=${demuxer.tracks}" }
                    demuxer.videoTracks.filter { it.mediaFormat != null }
                } catch (e: FileNotFoundException) {
                    emptyList()
                }

                if (videoTracks.isNotEmpty()) {
                    // The texture name is only needed to create the SurfaceTexture; it is detached right away
                    val textureId = GlTextures.createExternalTexture("MediaCoord")
                    surfaceTexture = SurfaceTexture(textureId)
                    surface = Surface(surfaceTexture)
                    surfaceTexture?.detachFromGLContext()
                    GlTextures.deleteTexture(textureId)

                    // For example, instanceId 7 in preview gives "Preview-7".
                    val decoderName = (if (exportMode) "Export-" else "Preview-") + instanceId
                    // Track times are divided by 1000, the same scaling decodeNextFrame uses to
                    // get requestMs. The last argument is 1000000/fps, e.g. 25 fps gives 40000. An
                    // fps of 0 passes 0 instead of dividing by zero.
                    val decoderTask = VideoDecoderTask(
                            decoderName,
                            demuxer,
                            videoTrack.uri,
                            surface!!,
                            videoTrack.startTime / 1000L,
                            videoTrack.endTime / 1000L,
                            videoTrack.sourceStart / 1000L,
                            videoTrack.sourceEnd / 1000L,
                            videoTrack.loop,
                            videoTrack.speed,
                            if (videoTrack.fps == 0) 0L else 1000000L / videoTrack.fps
                    )
                    videoDecoderTask = decoderTask
                    val frameQueue = decoderTask.frameQueue

                    // A frame is dropped if the decoder has no width or height yet, or if the
                    // worker was released before the callback ran.
                    surfaceTexture?.setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener {
                        if (isAlive) {
                            val width = videoDecoderTask?.width ?: return@OnFrameAvailableListener
                            val height = videoDecoderTask?.height ?: return@OnFrameAvailableListener
                            logDebug { "surfaceTexture::onFrameAvailableListener IN track.id=${videoTrack.id} size=$width,$height" }

                            // In export mode every frame must reach the updater, so wait until one is set
                            val updater = if (exportMode) {
                                // Polls every 10 ms on the handler thread, so frame delivery for
                                // every worker on workerHandler stalls until an updater is
                                // installed.
                                var current = textureCacheUpdater
                                while (current == null) {
                                    Thread.sleep(10L)
                                    current = textureCacheUpdater
                                }
                                current
                            } else {
                                textureCacheUpdater
                            }
                            if (exportMode && updater == null) {
                                throw IllegalStateException("missing tc updater when in exportMode")
                            }

                            // An installed updater always takes precedence over the renderer.
                            // Without either, the frame is only logged as a warning.
                            if (updater != null) {
                                logDebug { "surfaceTexture::onFrameAvailableListener TCUPDATER - BEFORE" }
                                updater(videoTrack.id, it, width, height, frameQueue)
                                logDebug { "surfaceTexture::onFrameAvailableListener TCUPDATER - AFTER" }
                            } else {
                                val sceneRenderer = renderer
                                if (sceneRenderer != null) {
                                    logDebug { "surfaceTexture::onFrameAvailableListener updateTextureCache - BEFORE" }
                                    sceneRenderer.updateTextureCache(videoTrack.id, it, width, height, frameQueue)
                                    logDebug { "surfaceTexture::onFrameAvailableListener updateTextureCache - AFTER" }
                                } else {
                                    logWarningLazy { "surfaceTexture::onFrameAvailableListener : No scene renderer available" }
                                }
                            }
                            logDebug { "surfaceTexture::onFrameAvailableListener OUT track.id=${videoTrack.id}" }
                        }
                    }, workerHandler)
                }
                alive = true
            }

            /**
             * True outside [startTime, endTime], once the last request is bound, or with no
             * decoder. decodeNextFrame also accepts times down to startTime - prerollTime. So with
             * startTime 5000000 and prerollTime 1000000, playTime 4500000 still requests frames
             * while isFinished is already true.
             */
            override val isFinished: Boolean
                get() = playTime > videoTrack.endTime || playTime < videoTrack.startTime ||
                        boundTime == requestedTime || videoDecoderTask == null

            override fun setPosition(time: Long) {
                playTime = time
            }

            override fun decodeNextFrame() {
                // A time past endTime, or before the preroll window, ends the worker through
                // release.
                if (playTime <= videoTrack.endTime && playTime >= videoTrack.startTime - prerollTime) {
                    requestedTime = playTime
                    // The previous stage is saved and restored, so a nested or interleaved caller
                    // sees its own value afterward.
                    val previousStage = stage
                    stage = Stage.VIDEO_REQUEST_FRAME

                    val requestMs = requestedTime / 1000L
                    val requestTs = videoDecoderTask?.toRequestTimestamp(requestMs) ?: 0L
                    // For example, requestTs 2000000 gives 2000, and with framesPerHundredSeconds
                    // 3000 that is 2000*3000/100000 = 60. The value is only logged.
                    val requestPtsFrame = ((requestTs / 1000).toInt().toLong() * composition.framesPerHundredSeconds / 100000).toInt()
                    logDebug { "[VCACHEFRAME] requestFrame reqTs=$requestTs reqPtsFrame=$requestPtsFrame" }

                    // A negative result leaves the map and boundTime untouched, so isFinished
                    // stays false for this request. Without a decoder the result defaults to 0.
                    val result = videoDecoderTask?.requestFrame(requestTs, requestMs) ?: 0L
                    if (result >= 0L) {
                        // Locked because every worker writes into this shared map. Each uri gets a
                        // TreeMap ordered by requested timestamp, and repeating a timestamp
                        // overwrites its actual value.
                        synchronized(requestToActualTimeByUri) {
                            requestToActualTimeByUri.getOrPut(videoTrack.uri) { TreeMap() }[requestTs] = result
                            logDebug {
                                "requestToActualTimeByUri=" + requestToActualTimeByUri.entries.joinToString(";  ") { (k, v) ->
                                    "$k:" + v.entries.joinToString(", ") { (k, v) -> "$k=$v" }
                                }
                            }
                        }
                        // boundTime moves only on a non-negative result, which is what lets
                        // isFinished detect a satisfied request.
                        if (boundTime != requestedTime) {
                            logDebug { "videoDecoder result:  boundFrame($boundTime->$requestedTime) result=$result" }
                            boundTime = requestedTime
                        }
                    }

                    stage = previousStage
                    return
                }
                logDebug { "END VIDEO TRACK T${videoTrack.id}" }
                release()
            }

            override val isAlive: Boolean
                get() = alive

            /**
             * At most one range is reported, with -1 as its time. An init error wins over a decode
             * error.
             */
            override val errors: List<ErrorRange>
                get() = videoDecoderTask?.initError?.let {
                    listOf(ErrorRange(videoTrack.id, -1L, AppError.CodecInitFail))
                } ?: videoDecoderTask?.decodeError?.let {
                    listOf(ErrorRange(videoTrack.id, -1L, AppError.VideoDecodeFail))
                } ?: emptyList()

            /**
             * The decoder is stopped first, then the listener is detached and alive cleared. Any
             * callback still queued on workerHandler then fails its isAlive check and drops the
             * frame.
             */
            override fun release() {
                logDebug { "Release track worker id=${videoTrack.id} IN alive=$isAlive" }
                if (isAlive) {
                    logDebug { "Release track worker id=${videoTrack.id} : release videoDecoderTask" }
                    videoDecoderTask?.release()
                    logDebug { "Release track worker id=${videoTrack.id} : clear surfaceTexture frameAvailableListener" }
                    surfaceTexture?.setOnFrameAvailableListener(null)
                    alive = false
                    logDebug { "Release track worker id=${videoTrack.id} : sceneRenderer?.releaseFromTextureCacheSync" }
                    // The renderer drops this track's cache entry before the texture it refers to
                    // is released.
                    surfaceTexture?.let { texture ->
                        renderer?.releaseFromTextureCacheSync(videoTrack.id, texture)
                        logDebug { "Release track worker id=${videoTrack.id} : surfaceTexture.release" }
                        texture.release()
                    }
                    surface?.release()
                    // The descriptor is closed last and nulled, after nothing that was reading it
                    // remains.
                    sourceFd?.close()
                    sourceFd = null
                }
                logDebug { "Release track worker id=${videoTrack.id} OUT alive=$isAlive" }
            }
        }
    }
}
