package app.audio2

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import app.resample2.ConversionType
import app.resample2.SampleRateConverter
import media.codec.Demuxer
import media.codec.EndOfStream
import media.codec.Sample
import media.codec.SampleFormat
import media.codec.getChannelCount
import media.codec.getPcmEncoding
import media.codec.getSampleRate
import java.io.IOException
import java.nio.ByteOrder
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Plays the first decodable audio track of a demuxed file into the graph: the source from
 * trimStart to trimEnd is heard from start to end on the graph's clock (all in seconds). Decodes
 * with MediaCodec as the graph asks for audio and resamples to the graph's rate.
 */
class AudioDecoder(
    private val extractor: Demuxer,
    private val startSeconds: Double,
    private val endSeconds: Double,
    private val trimStartSeconds: Double,
    private val trimEndSeconds: Double,
) : MediaDecoders.AudioConnection {

    /** Why the track could not be decoded; the decoder then plays silence. */
    @Volatile
    var initError: Exception? = null
        private set

    private var codec: MediaCodec? = null
    private lateinit var reader: Demuxer.SampleReader
    private val bufferInfo = MediaCodec.BufferInfo()
    private var inputEos = false
    private var outputEos = false

    private var inputRate = 0
    private var inputChannels = 0
    private var inputFormat = SampleFormat.PCM_SIGNED_16
    private var converter: SampleRateConverter? = null

    // Decoded frames at the graph's rate, valid from pendingStart to pendingEnd (in samples);
    // pendingTime is the source time of the first
    private var pending = FloatArray(0)
    private var pendingStart = 0
    private var pendingEnd = 0
    private var pendingTime = 0.0

    init {
        try {
            val track = extractor.tracks.filterIsInstance<Demuxer.Track.Audio>().firstOrNull { it.decoderName != null }
                ?: throw IllegalArgumentException("No decodable audio track")
            readFormat(track.mediaFormat)
            reader = extractor.createReader(track, track.maxInputSize ?: 0)
            codec = MediaCodec.createByCodecName(track.decoderName!!).also { decoder ->
                try {
                    decoder.configure(track.mediaFormat, null, null, 0)
                    decoder.start()
                } catch (e: RuntimeException) {
                    decoder.release()
                    throw e
                }
            }
        } catch (e: IOException) {
            initError = e
        } catch (e: IllegalArgumentException) {
            initError = e
        } catch (e: IllegalStateException) {
            initError = e
        }
    }

    private fun readFormat(format: MediaFormat) {
        inputRate = getSampleRate(format)
        inputChannels = getChannelCount(format)
        inputFormat = when (getPcmEncoding(format)) {
            AudioFormat.ENCODING_PCM_8BIT -> SampleFormat.PCM_SIGNED_8
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> SampleFormat.PCM_SIGNED_24
            else -> SampleFormat.PCM_SIGNED_16
        }
    }

    override fun process(dst: FloatArray, time: Double, graph: MediaDecoders): Unit = synchronized(this) {
        val channels = graph.channelCount
        dst.fill(0f, 0, graph.framesPerBuffer * channels)
        if (codec == null) return
        val rate = graph.sampleRate.toDouble()
        // Frames before the start or from the end (of the track or of its trimmed source) stay silent
        val first = ceil((startSeconds - time) * rate).toInt().coerceIn(0, graph.framesPerBuffer)
        val stop = min(endSeconds, startSeconds + trimEndSeconds - trimStartSeconds)
        val last = ceil((stop - time) * rate).toInt().coerceAtMost(graph.framesPerBuffer)
        if (first >= last) return

        val sourceTime = trimStartSeconds + time + first / rate - startSeconds
        // Going back, or more than a second ahead, seeks; a smaller step ahead decodes through
        if (sourceTime < pendingTime - 0.5 / rate || sourceTime > pendingTime + 1.0) {
            seek(sourceTime)
        }
        var skip = ((sourceTime - pendingTime) * rate).roundToLong()
        var frame = first
        while (frame < last) {
            if (pendingStart == pendingEnd && !decodeMore(graph)) break
            if (skip > 0) {
                skip--
            } else {
                System.arraycopy(pending, pendingStart, dst, frame * channels, channels)
                frame++
            }
            pendingStart += channels
            pendingTime += 1 / rate
        }
    }

    private fun seek(sourceSeconds: Double) {
        val codec = codec ?: return
        val landedUs = extractor.convertToDeviceTime((sourceSeconds * 1e6).roundToLong().coerceAtLeast(0))
        codec.flush()
        converter?.reset()
        inputEos = false
        outputEos = false
        pendingStart = 0
        pendingEnd = 0
        pendingTime = landedUs.coerceAtLeast(0) / 1e6
    }

    /**
     * Decodes until the converter gives frames; false at the end of the stream.
     */
    private fun decodeMore(graph: MediaDecoders): Boolean {
        val codec = codec ?: return false
        val converter = converter ?: SampleRateConverter(graph.channelCount, ConversionType.Sinc).also { converter = it }
        var tries = 0
        while (!outputEos && tries++ < MAX_TRIES) {
            if (!inputEos) {
                val index = codec.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) {
                    val buffer = codec.getInputBuffer(index)!!
                    when (val sample = reader.read(buffer)) {
                        is Sample -> codec.queueInputBuffer(index, 0, buffer.limit(), sample.ptsUs, 0)
                        is EndOfStream -> {
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputEos = true
                        }
                    }
                }
            }
            val index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) readFormat(codec.outputFormat)
            if (index < 0) continue

            outputEos = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
            val bytesPerFrame = inputChannels * when (inputFormat) {
                SampleFormat.PCM_SIGNED_8 -> 1
                SampleFormat.PCM_SIGNED_16 -> 2
                SampleFormat.PCM_SIGNED_24 -> 3
            }
            val output = codec.getOutputBuffer(index)!!
            output.limit(bufferInfo.offset + bufferInfo.size)
            output.position(bufferInfo.offset)
            // PCM from MediaCodec is little-endian; the converter reads from index 0
            val pcm = output.slice().order(ByteOrder.LITTLE_ENDIAN)
            converter.process(pcm, inputFormat, bufferInfo.size / bytesPerFrame, inputChannels, outputEos, inputRate, graph.sampleRate)
            codec.releaseOutputBuffer(index, false)
            append(converter.outputBufferArray, converter.frameCount * graph.channelCount)
            if (converter.frameCount > 0) return true
        }
        return false
    }

    private fun append(samples: FloatArray, count: Int) {
        val kept = pendingEnd - pendingStart
        if (pending.size < kept + count) pending = pending.copyOf(kept + count)
        System.arraycopy(pending, pendingStart, pending, 0, kept)
        System.arraycopy(samples, 0, pending, kept, count)
        pendingStart = 0
        pendingEnd = kept + count
    }

    fun release() = synchronized(this) {
        codec?.let {
            it.stop()
            it.release()
        }
        codec = null
        extractor.release()
    }

    private companion object {
        const val TIMEOUT_US = 10_000L
        // Dequeues without output before the decoder is taken to have nothing more for now
        const val MAX_TRIES = 50
    }
}
