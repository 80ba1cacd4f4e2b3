package app.codec

/**
 * A frame that came out of the encoder of a layer: its presentation time and the time it came out
 * (System.nanoTime), both in ns.
 */
data class TestFrame(
    val layer: Int,
    val presentationTime: Long,
    val decodeTime: Long
)
