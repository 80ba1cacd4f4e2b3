/*
 * Builds an H.264 ("video/avc") encoder configuration from frame size and rate, and runs an
 * encoder session for a configuration, passing progress callbacks through.
 */
package app.codec

import android.content.Context
import kotlin.math.max

fun createConfig(width: Int, height: Int, frameRate: Int, scale: Int, multiplier: Int = 1, gopLength: Int = 1, overhead: Int = 1): EncoderConfig {
    // Bitrate grows with pixel count and frame rate, never below 1,000,000
    return EncoderConfig(width, height, max(1_000_000L, max(2_000_000L, width * height * 9L) * frameRate / 3_000).toInt(), multiplier, frameRate, "video/avc", inputScale = scale, keyframeSpacing = gopLength * multiplier, timeoutTicks = (scale * gopLength * multiplier + overhead * multiplier) * frameRate / 100)
}

fun EncoderConfig.createEncoder(context: Context, onProgress: (Int, Int) -> Unit): CodecTestResult {
    return EncoderSession(this, context).run(onProgress)
}
