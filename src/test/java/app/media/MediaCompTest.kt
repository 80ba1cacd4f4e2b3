/*
 * Writes a one-second WAV and a stub video file, and registers tracks for them with the shadow
 * extractor, keyed by each file's first four bytes. It also lists and adds an echoing raw-audio
 * decoder. The first test builds a composition from these files and checks its track timings,
 * volume and summary. The second reads the WAV through DefaultDemuxer into a MediaDecoders graph
 * and checks that the output is the same tone at 48 kHz, followed by silence.
 */
package app.media

import android.media.MediaFormat
import android.net.Uri
import app.audio2.AudioDecoder
import app.audio2.MediaDecoders
import app.core.ContextProvider
import media.codec.DefaultDemuxer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class MediaCompTest {

    private val app = RuntimeEnvironment.getApplication()
    private val resolver = ContextProvider(app)
    private lateinit var wav: Uri
    private lateinit var video: Uri

    /**
     * A 1 s, 44.1 kHz mono WAV of a 1 kHz sine and a file standing for a 2 s video. The shadow
     * extractor knows a file by its first bytes and serves the tracks registered for them.
     */
    @Before
    fun makeFiles() {
        // 44100 16-bit mono samples, so 88200 bytes.
        val pcm = ByteBuffer.allocate(88200).order(ByteOrder.LITTLE_ENDIAN)
        // Amplitude 16000, the peak checked in the second test.
        repeat(44100) { pcm.putShort((16000 * sin(2 * PI * 1000 * it / 44100)).toInt().toShort()) }
        // A 44-byte RIFF header: total size 36 + data, fmt chunk of 16, format 1, 1 channel, 44100
        // Hz, byte rate 88200 (44100 * 1 * 2), block align 2, 16 bits, then 88200 data bytes.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + 88200)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(44100).putInt(88200)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(88200)
        wav = Uri.fromFile(File(app.cacheDir, "tone.wav").apply { writeBytes(header.array() + pcm.array()) })
        video = Uri.fromFile(File(app.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + ByteArray(12)) })

        // Turns a descriptor into the four bytes at its offset, read as Latin-1, so each file's
        // key is its first four bytes.
        DataSource.setFileDescriptorTransform { fd, offset ->
            String(ByteArray(4).also { FileInputStream(fd).channel.read(ByteBuffer.wrap(it), offset) }, Charsets.ISO_8859_1)
        }
        // Registered under the WAV's first four bytes, with a 1_000_000 µs duration and the PCM as
        // sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("RIFF"),
            MediaFormat.createAudioFormat("audio/raw", 44100, 1).apply { setLong(MediaFormat.KEY_DURATION, 1_000_000) },
            pcm.array())
        // The video's key is its first four bytes. It has a 2 s duration and a frame rate of 25,
        // but no sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(String(byteArrayOf(0, 0, 0, 24), Charsets.ISO_8859_1)),
            MediaFormat.createVideoFormat("video/avc", 640, 360).apply {
                setLong(MediaFormat.KEY_DURATION, 2_000_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, 25)
            },
            ByteArray(0))
        // The device's codec list is read once, so the decoder is listed before any use
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.raw.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat("audio/raw", 44100, 1)).build()
            ).build()
        )
        // The decoder copies each input buffer to its output unchanged.
        ShadowMediaCodec.addDecoder("test.raw.decoder", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
    }

    @Test
    fun compositionReportsItsTracksAndPeakConcurrency() {
        val comp = buildMediaComp(resolver) {
            framesPerHundredSeconds = 3000
            addAudioTrack(wav) { }
            addAudioTrack(wav) { startSeconds = 0.5; constantVolume = 0.5 }
            addVideoTrack(video) { }
            // A file that does not exist; it ends up with no track.
            addAudioTrack(Uri.fromFile(File(app.cacheDir, "missing.wav"))) { }
        }

        // Ids follow the order tracks were added, and the missing file gets none.
        assertEquals(listOf(1L, 2L, 3L), comp.tracks.map { it.id })
        val (first, second, clip) = comp.tracks
        assertEquals(TrackDescriptor.TrackKind.Audio, first.kind)
        // Starting at 0.5 s, the second WAV plays only the first 0.5 s of the file and ends at 1
        // s.
        assertEquals(listOf(500_000_000L, 1_000_000_000L, 0L, 500_000_000L), listOf(second.startNs, second.endNs, second.trimStartNs, second.trimEndNs))
        assertEquals(0.5f, second.volume(0L))
        assertEquals(listOf(0L, 2_000_000_000L), listOf(clip.startNs, clip.endNs))
        // Matches the frame rate the video track was registered with.
        assertEquals(25, clip.framesPerHundredSeconds)
        // The two audio tracks overlap from 0.5 s to 1 s, so the audio peak is 2.
        assertEquals(EncodeResult(audioTracks = 2, peakAudio = 2, videoTracks = 1, peakVideo = 1), media.summaryOf(comp))
    }

    @Test
    fun theWavPlaysIntoTheGraphThroughTheDecoder() {
        val demuxer = DefaultDemuxer()
        // use closes the descriptor once the extractor has read the track formats.
        resolver.openAssetFileDescriptor(wav, "r")!!.use { demuxer.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        // The registered raw decoder is the one found for the WAV track.
        assertEquals(listOf("test.raw.decoder"), demuxer.tracks.map { (it as media.codec.Demuxer.Track.Audio).decoderName })

        val graph = MediaDecoders(48000, 1, 800)
        val reader = graph.decoderListener()
        reader.attach(AudioDecoder(demuxer, 0.0, 1.0, 0.0, 1.0))
        // 48000 16-bit samples: one second of mono at 48 kHz.
        val pcm = ByteBuffer.allocate(48000 * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The first call reports 0 ns, the start of the first second.
        assertEquals(0L, reader.decodeInto(pcm))
        pcm.flip()
        val samples = ShortArray(48000).also { pcm.asShortBuffer().get(it) }

        // Resampled to 48 kHz, the tone is still at 1 kHz: 1600 zero crossings in the middle 0.8 s
        val middle = samples.toList().subList(4800, 43200)
        assertEquals(1600.0, middle.zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }.toDouble(), 4.0)
        // The peak stays near the 16000 amplitude written.
        assertEquals(16000.0, middle.maxOf { it }.toDouble(), 300.0)
        // The track ends after 1 s: the next second is silence
        pcm.clear()
        // The second call reports 1_000_000_000 ns, the start of the second second.
        assertEquals(1_000_000_000L, reader.decodeInto(pcm))
        // Every byte is zero.
        assertEquals(0, pcm.array().count { it != 0.toByte() })
        graph.release()
    }
}
