package app.motion.ui

/**
 * One resolution tier of the export bitrate table: the frame [height] it starts at and its
 * bitrates, in Mbit/s, from the lowest quality to the highest.
 */
data class ExportMetadata(
    val height: Int,
    val minBitrate: Double,
    val lowBitrate: Double,
    val midBitrate: Double,
    val highBitrate: Double,
    val maxBitrate: Double,
)
