package app.media

/**
 * How many audio and video tracks a composition has, and the most of each that overlap.
 */
data class EncodeResult(
    val audioTracks: Int,
    val peakAudio: Int,
    val videoTracks: Int,
    val peakVideo: Int
)
