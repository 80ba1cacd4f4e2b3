package app.codec

import android.content.Context
import com.prinovo.app.motion.persist.AppPreferences

/** The most encoders the codec test runs at once at each height. */
private const val MAX_TEST_LAYERS = 4

/**
 * The codec test: at each export height (16:9, 30 fps), how many encoders running at once still
 * put out frames as fast as the frame rate asks. Those counts are the layer limits of the heights,
 * the highest height with one is the export resolution limit, and the highest with two (a clip's
 * decoder beside the export's encoder) the limit for projects that hold video. A device that
 * encodes at no height leaves the settings unmeasured.
 */
fun runCodecTest(context: Context) {
    val layers = listOf(720, 1080, 1440, 2160).associateWith { height ->
        val config = createConfig(height * 16 / 9, height, 30, 1, multiplier = MAX_TEST_LAYERS - 1)
        val report = config.createEncoder(context) { _, _ -> }.buildReport()
        // Layer n joins in segment n: it keeps up when its frames there came at the frame rate
        (0..config.layerCount).takeWhile {
            report.totalFramesByLayerBySegment[it] > 1 && report.averageFrameTimeByLayerBySegment[it] <= 1_000_000_000L / config.frameRate
        }.size
    }
    if (layers.values.all { it == 0 }) return
    AppPreferences.maxLayers720 = layers.getValue(720)
    AppPreferences.maxLayers1080 = layers.getValue(1080)
    AppPreferences.maxLayers1440 = layers.getValue(1440)
    AppPreferences.maxLayers2160 = layers.getValue(2160)
    AppPreferences.maxRes = layers.filterValues { it >= 1 }.keys.max()
    layers.filterValues { it >= 2 }.keys.maxOrNull()?.let { AppPreferences.maxResWithVideo = it }
}
