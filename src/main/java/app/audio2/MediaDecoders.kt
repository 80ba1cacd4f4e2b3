package app.audio2

/**
 * The audio graph: its format (sample rate, channels, frames per buffer) and the node types that
 * fill buffers of interleaved float samples. Only what the processing nodes use so far.
 */
class MediaDecoders(
    val sampleRate: Int,
    val channelCount: Int,
    val framesPerBuffer: Int
) {

    /**
     * A source of audio: process fills dst with framesPerBuffer frames starting at time (seconds).
     */
    interface AudioConnection {
        fun process(dst: FloatArray, time: Double, graph: MediaDecoders)
    }

    /**
     * A node that renders from up to maxInputs inputs.
     */
    abstract class ProcessingNode(maxInputs: Int, vararg connections: AudioConnection) : AudioConnection {
        private val inputs = connections.toList()

        init {
            require(inputs.size <= maxInputs) { "${inputs.size} inputs, at most $maxInputs" }
        }

        fun connections(): List<AudioConnection> = inputs
    }
}
