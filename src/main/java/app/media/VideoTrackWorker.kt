package app.media

import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.view.Surface
import app.net.logDebug
import app.net.logWarningLazy
import com.prinovo.app.motion.error.AppError
import media.codec.DefaultDemuxer
import video.decoder.VideoDecoderTask
import java.io.FileNotFoundException
import java.io.IOException

/**
 * A video track decoding into a SurfaceTexture. Each decoded frame goes to the coordinator's
 * texture callback when one is set (exporting), else to its renderer's texture cache.
 */
class VideoTrackWorker(override val track: TrackDescriptor, private val coordinator: MediaCoordinator) : MediaTrack {

    private var playTime = 0L
    @Volatile
    private var boundTime = -1L
    private var requestedTime = -1L
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var decoderTask: VideoDecoderTask? = null
    @Volatile
    private var alive = false

    init {
        coordinator.videoTrackCount += 1
        val demuxer = DefaultDemuxer()
        val opened = try {
            (coordinator.contentResolver.openAssetFileDescriptor(track.uri, "r") ?: throw FileNotFoundException(track.uri.toString())).use {
                demuxer.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
            demuxer.videoTracks.isNotEmpty()
        } catch (e: IOException) {
            false
        }
        if (opened) {
            // The texture name is only needed to create the SurfaceTexture; it is detached right away
            val textureIds = IntArray(1)
            GLES20.glGenTextures(1, textureIds, 0)
            val texture = SurfaceTexture(textureIds[0])
            texture.detachFromGLContext()
            GLES20.glDeleteTextures(1, textureIds, 0)
            surfaceTexture = texture
            surface = Surface(texture)

            val fps = track.framesPerHundredSeconds
            val task = VideoDecoderTask(
                (if (coordinator.isExporting) "Export-" else "Preview-") + coordinator.instanceId,
                demuxer, track.uri, surface!!,
                track.startNs / 1000L, track.endNs / 1000L, track.trimStartNs / 1000L, track.trimEndNs / 1000L,
                false, track.speed,
                if (fps == 0) 0L else 1_000_000L / fps
            )
            decoderTask = task
            texture.setOnFrameAvailableListener({ onFrameAvailable(it, task) }, coordinator.workerHandler)
        } else {
            demuxer.release()
        }
        alive = true
    }

    private fun onFrameAvailable(texture: SurfaceTexture, task: VideoDecoderTask) {
        // Frames that arrive after release are dropped
        if (!alive) return
        val callback = coordinator.textureUpdateCallback
        val renderer = coordinator.renderer
        when {
            callback != null -> callback(track.id, texture, task.width, task.height, task.ptsQueue)
            renderer != null -> renderer.updateTextureCache(track.id, texture, task.width, task.height, task.ptsQueue)
            else -> logWarningLazy { "Video track ${track.id}: no renderer for a decoded frame" }
        }
    }

    override val isAlive: Boolean
        get() = alive

    /**
     * Ready once the frame for the time set is bound, outside the track's time, or when nothing
     * can be decoded.
     */
    override val isReady: Boolean
        get() = playTime > track.endNs || playTime < track.startNs || boundTime == requestedTime || decoderTask == null

    override val errors: List<ErrorRange>
        get() = decoderTask?.codecError?.let { listOf(ErrorRange(track.id, -1L, AppError.CodecInitFail)) }
            ?: decoderTask?.fatalError?.let { listOf(ErrorRange(track.id, -1L, AppError.VideoDecodeFail)) }
            ?: emptyList()

    override fun setPosition(cts: Long) {
        playTime = cts
    }

    /**
     * Requests the frame for the time set; once the time leaves the track (less the lookahead
     * before its start) the track is released.
     */
    override fun advance() {
        if (playTime > track.endNs || playTime < track.startNs - coordinator.lookaheadNanos) {
            logDebug { "END VIDEO TRACK T${track.id}" }
            release()
            return
        }
        val task = decoderTask ?: return
        requestedTime = playTime
        val fps = track.framesPerHundredSeconds
        val result = task.requestFrame(task.computeLoopedPts(playTime / 1000L), if (fps == 0) 0L else 1_000_000L / fps)
        if (result >= 0L) boundTime = requestedTime
    }

    override fun release() {
        if (!alive) return
        alive = false
        coordinator.videoTrackCount -= 1
        decoderTask?.release()
        surfaceTexture?.let { texture ->
            texture.setOnFrameAvailableListener(null)
            // The renderer drops its cached entry before the SurfaceTexture itself is released
            coordinator.renderer?.releaseFromTextureCacheSync(track.id, texture)
            texture.release()
        }
        surface?.release()
    }
}
