package app.codec

/**
 * Settings of an encoder test. It runs layerCount + 1 segments of segmentDurationMs, and each
 * segment adds one more encoder (layer), so the last one runs layerCount + 1 at once.
 * keyframeSpacing is in frames.
 */
data class EncoderConfig(
    val width: Int,
    val height: Int,
    val bitrate: Int,
    val layerCount: Int,
    val frameRate: Int,
    val mime: String,
    val inputScale: Int,
    val keyframeSpacing: Int,
    val timeoutTicks: Int,
    val segmentDurationMs: Int = 1000
)
