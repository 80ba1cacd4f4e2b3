/*
 * Registers a fake AVC encoder with the shadow codec list, confirms it is listed, then builds an
 * encoder config and runs it to a report. The assertions pin the bitrate, the keyframe spacing,
 * the progress callback and the per-layer frame counts.
 */
package app.codec

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecList
import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class EncoderSessionTest {

    @Test
    fun reportsFramesPerLayerForTheListedEncoder() {
        // Without this entry the device codec list holds no AVC encoder for the config to use.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                    .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720))
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
            ).build()
        )
        // The shadow encoder hands each input buffer back as its output
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1280 * 720 * 3 / 2, 1280 * 720 * 3 / 2) { input, output -> output.put(input) })

        val listed = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { it.isEncoder && "video/avc" in it.supportedTypes }
        assertEquals(listOf("test.avc.encoder"), listed.map { it.name })

        // The expected bitrate and keyframe spacing for these arguments are fixed by the asserts
        // below.
        val config = createConfig(1280, 720, 30, 1, multiplier = 2)
        assertEquals(1_000_000, config.bitrate)
        assertEquals(2, config.keyframeSpacing)

        // Keeps only the last callback, so it checks the final progress.
        var progress = 0 to 0
        val report = config.createEncoder(RuntimeEnvironment.getApplication()) { done, total -> progress = done to total }.buildReport()
        // Three one-second segments at 30 fps, with one, two and three encoders running
        assertEquals(90 to 90, progress)
        // 90 + 60 + 30 frames across the layers.
        assertEquals(180, report.totalFrames)
        assertEquals(listOf(90, 60, 30), report.totalFramesByLayer)
        assertEquals(0L, report.earliestTime)
        // The last frame, index 89 at 30 fps: 89e9 / 30 = 2_966_666_666 ns. Truncated to whole
        // microseconds that is 2_966_666_000.
        assertEquals(89 * 1_000_000_000L / 30 / 1000 * 1000, report.latestTime)
    }
}
