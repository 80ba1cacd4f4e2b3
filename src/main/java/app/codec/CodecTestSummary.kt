/*
 * Builds a report from a test result by rescanning the frame list for each figure. In every list,
 * entry n pairs layer n with the n-th time window after the first frame.
 */
package app.codec

/**
 * Each list has layerCount + 1 entries because the range includes both ends. With no frames, both
 * times are -1.
 */
fun CodecTestResult.buildReport() = CodecTestReport(
    testFrames.map { it.presentationTime }.minOrNull() ?: -1L,
    testFrames.map { it.presentationTime }.maxOrNull() ?: -1L,
    testFrames.size,
    (0..params.layerCount).map { layer ->
        testFrames.count {
            it.layer == layer
        }
    },
    (0..params.layerCount).map { layer ->
        testFrames.asSequence().filter { it.layer == layer }.windowed(2, 1).map(
            FrameDeltaMapper).average().toInt()
    },
    (0..params.layerCount).map { layer ->
        // Segments are measured from the earliest presentation time
        val resultSegment = layer
        val firstTime = testFrames.map { it.presentationTime }.minOrNull() ?: -1L
        // For segmentDurationMs 500 and layer 2, the segment starts 1,000,000,000 past firstTime.
        val segmentStart = resultSegment * params.segmentDurationMs * 1000000L
        // Counts frames of any layer from that start onward, with no upper bound.
        testFrames.count {
            it.presentationTime >= segmentStart + firstTime
        }
    },
    (0..params.layerCount).map { layer ->
        val resultSegment = layer
        val firstTime = testFrames.map { it.presentationTime }.minOrNull() ?: -1L
        val segmentStart = params.segmentDurationMs * resultSegment * 1000000L
        // In the same example, the window ends 1,500,000,000 past firstTime, and this end is
        // inclusive.
        val segmentEnd = (resultSegment + 1) * params.segmentDurationMs * 1000000L
        testFrames.count {
            it.presentationTime >= segmentStart + firstTime && it.presentationTime <= segmentEnd + firstTime && it.layer == layer
        }
    },
    (0..params.layerCount).map { layer ->
        val resultSegment = layer
        val firstTime = testFrames.map { it.presentationTime }.minOrNull() ?: -1L
        val segmentStart = params.segmentDurationMs * resultSegment * 1000000L
        val segmentEnd = (resultSegment + 1) * params.segmentDurationMs * 1000000L
        val framesRelatedToSegment = testFrames.filter { it.presentationTime >= segmentStart + firstTime && it.presentationTime <= segmentEnd + firstTime && it.layer == layer }
        // With fewer than two frames the sequence is empty, so average gives NaN, which toInt
        // turns into 0.
        framesRelatedToSegment.asSequence().windowed(2, 1).map(
            FrameDurationMapper).average().toInt()

    }
)
