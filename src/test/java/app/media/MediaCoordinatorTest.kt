/*
 * Runs a MediaCoordinator under Robolectric over the one-second tone that MediaStoreFake adds,
 * once as an exporter that is pulled for mixed PCM and once as a previewer that runs on its own
 * playback clock. The export test reads 60 blocks of frameBytes into one 48000-sample array, then
 * checks their timestamps, zero crossings and peak level. The preview test issues play, seek and
 * pause, and polls isPlaying and renderedCts through await until each state shows.
 */
package app.media

import android.net.Uri
import app.core.ContextProvider
import host.MediaStoreFake
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class MediaCoordinatorTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The tone of [MediaStoreFake.addWav]: a 1 s, 48 kHz mono 1 kHz sine. */
    private fun toneWav(): Uri {
        // The fake must be installed before a WAV can be added to it, so each test gets a fresh
        // install and its own tone URI.
        MediaStoreFake.install()
        return MediaStoreFake.addWav("tone.wav", "Tone", "Band")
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
        // Positions the coordinator at 0 before any read; the callback ignores its four arguments
        // and answers 0L.
        coordinator.seekAndWait(0) { _, _, _, _ -> 0L }

        // A sixtieth of a second a read: 60 reads make the first second
        val buffer = ByteBuffer.allocate(coordinator.frameBytes).order(ByteOrder.LITTLE_ENDIAN)
        val pts = mutableListOf<Long>()
        // One second of 48 kHz mono. Read i is copied to offsets 800·i to 800·i+799, and 800 =
        // 48000 / 60. If a read holds fewer than 800 shorts, get throws rather than leaving a gap.
        val samples = ShortArray(48000)
        for (i in 0 until 60) {
            buffer.clear()
            pts += coordinator.readAudioInto(buffer)
            // flip makes the bytes just written readable from position 0 for the short view.
            buffer.flip()
            buffer.asShortBuffer().get(samples, i * 800, 800)
        }
        coordinator.release()

        // Timestamps are in nanoseconds: 1e9 / 60 = 16,666,666.6, truncated, is the second read's
        // start.
        assertEquals(listOf(0L, 16_666_666L), pts.take(2))
        // Drops the first and last 4800 samples (0.1 s each), leaving 38400 samples, that is 0.8
        // s.
        val middle = samples.toList().subList(4800, 43200)
        // A 1 kHz sine changes sign twice per cycle: 0.8 s × 1000 × 2 = 1600 changes, give or take
        // 4.
        assertEquals(1600.0, middle.zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }.toDouble(), 4.0)
        // Played at half volume
        assertEquals(8000.0, middle.maxOf { it }.toDouble(), 200.0)
    }

    private fun await(what: String, done: () -> Boolean) {
        // Polls every 5 ms for up to 10 s, then fails with "never: " and the description.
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
        // Playing, the position follows the playback clock past the middle of frame 0
        await("playing on") { coordinator.isPlaying && coordinator.renderedCts > 16_666_666L }
        // Issued while isPlaying is still true.
        coordinator.seekTo(2_000_000_000)
        coordinator.pause()
        await("paused") { !coordinator.isPlaying }
        // The seek came while playing and was dropped
        assertTrue(coordinator.renderedCts < 2_000_000_000)

        coordinator.seekTo(1_000_000_000)
        // Once paused, the seek is honoured and the position lands exactly on 1 s in nanoseconds.
        await("seeked") { coordinator.renderedCts == 1_000_000_000L }
        coordinator.release()
    }
}
