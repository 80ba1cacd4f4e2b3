/*
 * Holds what buildReport computes: the presentation-time span, the frame total, and frame counts
 * and average decode-time gaps per layer and per segment.
 */
package app.codec

data class CodecTestReport(
    val earliestTime: Long,
    val latestTime: Long,
    val totalFrames: Int,
    val totalFramesByLayer: List<Int>,
    val averageFrameTimeByLayer: List<Int>,
    val totalFramesByLayerSegment: List<Int>,
    val totalFramesByLayerBySegment: List<Int>,
    val averageFrameTimeByLayerBySegment: List<Int>
)
