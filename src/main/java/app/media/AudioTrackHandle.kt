package app.media

import app.audio2.AudioDecoder
import app.audio2.GainNode
import app.net.logDebug
import com.prinovo.app.motion.error.AppError
import media.codec.DefaultDemuxer
import java.io.FileNotFoundException
import java.io.IOException

/**
 * An audio track playing into the coordinator's mix, at its volume (silent when muted). A file
 * that can't be read plays nothing.
 */
class AudioTrackHandle(override val track: TrackDescriptor, private val coordinator: MediaCoordinator) : MediaTrack {

    private var position = 0L
    private var alive = true
    private val decoder: AudioDecoder?
    private val gain: GainNode?

    init {
        coordinator.audioTrackCount += 1
        val demuxer = DefaultDemuxer()
        decoder = try {
            (coordinator.contentResolver.openAssetFileDescriptor(track.uri, "r") ?: throw FileNotFoundException(track.uri.toString())).use {
                demuxer.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
            AudioDecoder(demuxer, track.startNs / 1e9, track.endNs / 1e9, track.trimStartNs / 1e9, track.trimEndNs / 1e9)
        } catch (e: IOException) {
            demuxer.release()
            logDebug { "Audio track ${track.id} unreadable: $e" }
            null
        }
        // The volume curve takes nanoseconds: 1.5 s becomes 1_500_000_000
        gain = decoder?.let { GainNode(it) { seconds -> if (track.muted) 0f else track.volume((seconds * 1e9).toLong()) } }
        gain?.let { coordinator.frameSource.add(it) }
    }

    override val isAlive: Boolean
        get() = alive

    // The sink pulls audio as it needs it, so there is nothing to wait for
    override val isReady: Boolean
        get() = true

    override val errors: List<ErrorRange>
        get() = decoder?.initError?.let { listOf(ErrorRange(track.id, -1L, AppError.AudioCodecInitFail)) } ?: emptyList()

    override fun setPosition(cts: Long) {
        position = cts
    }

    // Ends the track once the position leaves the window it was woken in
    override fun advance() {
        if (position >= track.endNs || position < track.startNs - coordinator.lookaheadNanos) {
            logDebug { "END AUDIO TRACK T${track.id}" }
            release()
        }
    }

    override fun release() {
        if (!alive) return
        alive = false
        coordinator.audioTrackCount -= 1
        gain?.let { coordinator.frameSource.remove(it) }
        decoder?.release()
    }
}
