/*
 * Scales one upstream connection's output by a time-dependent gain, computing the gain from the
 * buffer's start time and multiplying each sample in place.
 */
package app.audio2

import app.audio2.MediaDecoders.AudioConnection
import app.audio2.MediaDecoders.ProcessingNode

class GainNode(
    connection: AudioConnection,
    private val gainForTime: (Double) -> Float
) : ProcessingNode(1, connection) {

    override fun process(dst: FloatArray, time: Double, graph: MediaDecoders) {
        // Read once per buffer, so the gain changes in steps of framesPerBuffer frames.
        val gain = gainForTime(time)
        connections().single().process(dst, time, graph)

        // Scale the input's samples in place
        val len = graph.framesPerBuffer * graph.channelCount
        for (i in 0 until len) dst[i] *= gain
    }

}
