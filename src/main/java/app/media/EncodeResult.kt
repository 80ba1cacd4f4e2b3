package app.media

/**
 * How many audio and video tracks a composition has, and the most of each that overlap.
 */
data class EncodeResult(
    val audioTracks: Int,
    val peakAudio: Int,
    val videoTracks: Int,
    val peakVideo: Int
) {
    /** The load it puts on the device: the most video and audio tracks at once. */
    fun getProfile() = "${peakVideo}v${peakAudio}a"
}
