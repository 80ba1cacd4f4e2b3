package media.codec

import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.FileDescriptor
import java.nio.ByteBuffer

/**
 * Demuxer over the platform's MediaExtractor, for one reader: making it selects its track.
 */
class DefaultDemuxer : Demuxer {

    private val extractor = MediaExtractor()

    override var tracks: List<Demuxer.Track> = emptyList()
        private set

    override val videoTracks: List<Demuxer.Track.Video>
        get() = tracks.filterIsInstance<Demuxer.Track.Video>()

    override fun setDataSource(fileDescriptor: FileDescriptor, startOffset: Long, length: Long) {
        extractor.setDataSource(fileDescriptor, startOffset, length)
        tracks = extractor.getTrackFormats().mapIndexed { index, format -> trackOf(index, format) }
    }

    private fun trackOf(index: Int, format: MediaFormat): Demuxer.Track {
        val mime = getMime(format) ?: ""
        return when {
            mime.startsWith("video/") -> Demuxer.Track.Video(
                index, mime, getMaxInputSize(format), format, findDecoder(format),
                decodersFor(mime), getWidth(format), getHeight(format), getColorFormat(format)
            )
            mime.startsWith("audio/") -> Demuxer.Track.Audio(
                index, mime, getMaxInputSize(format), format, findDecoder(format),
                getSampleRate(format), getChannelCount(format),
                getPcmEncoding(format) ?: AudioFormat.ENCODING_PCM_16BIT
            )
            mime.startsWith("text/") -> Demuxer.Track.Subtitle(
                index, mime, getMaxInputSize(format), format, getLanguage(format) ?: ""
            )
            else -> Demuxer.Track.Unknown(index, mime, getMaxInputSize(format), format)
        }
    }

    private fun findDecoder(format: MediaFormat): String? {
        // The frame rate stops the lookup from matching on API 21
        format.clearFrameRate()
        return getCodecList().findDecoderForFormat(format)
    }

    private fun decodersFor(mime: String): List<String> = getCodecList().codecInfos
        .filter { info -> !info.isEncoder && info.supportedTypes.any { it.equals(mime, ignoreCase = true) } }
        .map { it.name }

    /**
     * Samples are read straight into the caller's buffers, which hold bufferSize bytes.
     */
    override fun createReader(track: Demuxer.Track, bufferSize: Int): Demuxer.SampleReader {
        extractor.selectTrack(track.index)
        return object : Demuxer.SampleReader {
            override fun read(dest: ByteBuffer): ReadResult {
                dest.clear()
                val size = extractor.readSampleData(dest, 0)
                if (size < 0) return EndOfStream
                dest.position(0)
                dest.limit(size)
                val sample = Sample(extractor.sampleTime)
                extractor.advance()
                return sample
            }
        }
    }

    /** The extractor's times are the media's own, with no offset. */
    override fun convertToMediaTime(deviceTime: Long): Long = deviceTime

    /**
     * Moves the read position to the sync sample at or before mediaTime (µs) and returns the time
     * it landed on.
     */
    override fun convertToDeviceTime(mediaTime: Long): Long {
        extractor.seekTo(mediaTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        return extractor.sampleTime
    }

    override fun release() {
        extractor.release()
    }
}
