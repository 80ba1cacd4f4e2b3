/*
 * An immutable value that groups a video's dimensions, bitrate, fphs and MIME type.
 */
package app.codec

data class EncoderTestParams(
    val width: Int,
    val height: Int,
    val videoBitrate: Int,
    val idrInterval: Int,
    val fphs: Int,
    val videoMime: String
)
