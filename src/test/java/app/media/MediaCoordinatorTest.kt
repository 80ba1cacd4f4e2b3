package app.media

import android.media.MediaFormat
import android.net.Uri
import app.core.ContextProvider
import org.junit.Assert.assertEquals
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
class MediaCoordinatorTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A 1 s, 48 kHz mono WAV of a 1 kHz sine, served through the shadow extractor and a pass-through decoder. */
    private fun toneWav(): Uri {
        val pcm = ByteBuffer.allocate(96000).order(ByteOrder.LITTLE_ENDIAN)
        repeat(48000) { pcm.putShort((16000 * sin(2 * PI * 1000 * it / 48000)).toInt().toShort()) }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + 96000)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(48000).putInt(96000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(96000)
        DataSource.setFileDescriptorTransform { fd, offset ->
            String(ByteArray(4).also { FileInputStream(fd).channel.read(ByteBuffer.wrap(it), offset) }, Charsets.ISO_8859_1)
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("RIFF"),
            MediaFormat.createAudioFormat("audio/raw", 48000, 1).apply { setLong(MediaFormat.KEY_DURATION, 1_000_000) }, pcm.array())
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.raw.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat("audio/raw", 48000, 1)).build()).build())
        ShadowMediaCodec.addDecoder("test.raw.decoder", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        return Uri.fromFile(File(app.cacheDir, "tone.wav").apply { writeBytes(header.array() + pcm.array()) })
    }

    @Test
    fun anExportingCoordinatorMixesTheClipIntoItsAudio() {
        val resolver = ContextProvider(app)
        val wav = toneWav()
        val coordinator = MediaCoordinator(resolver, forExport = true, audioSampleRate = 48000, audioChannelCount = 1)
        coordinator.loadComposition(buildMediaComp(resolver) {
            framesPerHundredSeconds = 3000
            addAudioTrack(wav) { constantVolume = 0.5 }
        })
        coordinator.seekAndWait(0) { _, _, _, _ -> 0L }

        // A sixtieth of a second a read: 60 reads make the first second
        val buffer = ByteBuffer.allocate(coordinator.frameBytes).order(ByteOrder.LITTLE_ENDIAN)
        val pts = mutableListOf<Long>()
        val samples = ShortArray(48000)
        for (i in 0 until 60) {
            buffer.clear()
            pts += coordinator.readAudioInto(buffer)
            buffer.flip()
            buffer.asShortBuffer().get(samples, i * 800, 800)
        }
        coordinator.release()

        assertEquals(listOf(0L, 16_666_666L), pts.take(2))
        val middle = samples.toList().subList(4800, 43200)
        assertEquals(1600.0, middle.zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }.toDouble(), 4.0)
        // Played at half volume
        assertEquals(8000.0, middle.maxOf { it }.toDouble(), 200.0)
    }

    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "never: $what" }
            Thread.sleep(5)
        }
    }

    @Test
    fun aPreviewCoordinatorPlaysPausesAndSeeks() {
        val resolver = ContextProvider(app)
        val wav = toneWav()
        val coordinator = MediaCoordinator(resolver)
        coordinator.loadComposition(buildMediaComp(resolver) {
            framesPerHundredSeconds = 3000
            addAudioTrack(wav) {}
        })
        coordinator.play()
        // Playing, the position follows the playback clock (still here): the middle of frame 0
        await("playing at frame 0") { coordinator.isPlaying && coordinator.renderedCts == 16_666_666L }
        coordinator.seekTo(500_000_000)
        coordinator.pause()
        await("paused") { !coordinator.isPlaying }
        // The seek came while playing and was dropped
        assertEquals(16_666_666L, coordinator.renderedCts)

        coordinator.seekTo(1_000_000_000)
        await("seeked") { coordinator.renderedCts == 1_000_000_000L }
        coordinator.release()
    }
}
