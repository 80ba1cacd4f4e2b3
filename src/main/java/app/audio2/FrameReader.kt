package app.audio2

import java.nio.ByteBuffer

/**
 * The export output of a graph: nothing plays it, the encoder reads it as 16-bit PCM. Its clock
 * only moves as it is read, so play and pause leave it as it is.
 */
class FrameReader(private val graph: MediaDecoders) : MediaDecoders.AudioSink(1) {

    private var seekPosition = 0.0
    private var framesRead = 0L
    private val buffer = FloatArray(graph.framesPerBuffer * graph.channelCount)
    // Samples of buffer already handed out; a full buffer means the next read renders anew
    private var used = buffer.size

    override val currentTime: Double
        get() = seekPosition + framesRead.toDouble() / graph.sampleRate

    override fun seek(position: Double) {
        seekPosition = position
        framesRead = 0
        used = buffer.size
    }

    override fun play() {}

    override fun pause() {}

    /**
     * Fills the remaining whole frames of dst with the graph's output, in dst's byte order, and
     * returns the time of the first frame in nanoseconds.
     */
    fun decodeInto(dst: ByteBuffer): Long {
        val pts = (currentTime * 1_000_000_000L).toLong()
        val frameBytes = graph.channelCount * 2
        while (dst.remaining() >= frameBytes) {
            if (used == buffer.size) {
                input.process(buffer, currentTime, graph)
                used = 0
            }
            for (channel in 0 until graph.channelCount) {
                // As AudioTrackOutputNode converts: clamped, so -1.0 gives -32767
                dst.putShort((buffer[used++].coerceIn(-1.0f, 1.0f) * Short.MAX_VALUE).toInt().toShort())
            }
            framesRead++
        }
        return pts
    }
}
