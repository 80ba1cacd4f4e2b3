package app.audio2

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The audio graph: its format (sample rate, channels, frames per buffer), the node types that
 * fill buffers of interleaved float samples, and the sink at its end that pulls them.
 */
class MediaDecoders(
    val sampleRate: Int,
    val channelCount: Int,
    val framesPerBuffer: Int
) {

    @Volatile
    private var output: AudioSink? = null

    /**
     * The sink made for this graph; it is read from or played, and seeked, on the graph's clock.
     */
    fun frameReader(): AudioSink = output ?: throw IllegalStateException("The graph has no output yet")

    /**
     * Makes the graph's output a reader that is pulled on demand, as when exporting.
     */
    fun decoderListener(): FrameReader = FrameReader(this).also { output = it }

    /**
     * Makes the graph's output the device's audio output, as when previewing.
     */
    fun audioSink(): AudioTrackOutputNode = AudioTrackOutputNode(this).also { output = it }

    fun release() {
        output?.release()
        output = null
    }

    /**
     * A source of audio: process fills dst with framesPerBuffer frames starting at time (seconds).
     */
    interface AudioConnection {
        fun process(dst: FloatArray, time: Double, graph: MediaDecoders)
    }

    /**
     * A node that renders from up to maxInputs inputs. Inputs may be added and removed while
     * another thread renders.
     */
    abstract class ProcessingNode(private val maxInputs: Int, vararg connections: AudioConnection) : AudioConnection {
        private val inputs = CopyOnWriteArrayList(connections.toList())

        init {
            require(inputs.size <= maxInputs) { "${inputs.size} inputs, at most $maxInputs" }
        }

        /** A snapshot, so a render sees one set of inputs throughout. */
        fun connections(): List<AudioConnection> = inputs.toList()

        fun add(connection: AudioConnection) {
            check(inputs.size < maxInputs) { "At most $maxInputs inputs" }
            inputs.add(connection)
        }

        fun remove(connection: AudioConnection) {
            inputs.remove(connection)
        }
    }

    /**
     * The end of a graph. It pulls audio from the nodes attached to it (summed, at the sink's
     * volume, silence while none is attached); seek, play and pause act on its position.
     */
    abstract class AudioSink(private val maxInputs: Int) {
        private val mixer = Mixer()

        @Volatile
        private var volume = 1.0f

        protected val input: AudioConnection = GainNode(mixer) { volume }

        /**
         * A full sink lets go of its oldest input, so attaching again re-points a one-input sink.
         */
        fun attach(node: AudioConnection) {
            val attached = mixer.connections()
            if (attached.size >= maxInputs) mixer.remove(attached.first())
            mixer.add(node)
        }

        fun setVolume(volume: Double) {
            this.volume = volume.toFloat()
        }

        /** Seconds on the graph's clock of what is heard (or read) now. */
        abstract val currentTime: Double

        abstract fun seek(position: Double)
        abstract fun play()
        abstract fun pause()

        open fun release() {
            mixer.connections().forEach { mixer.remove(it) }
        }
    }
}
