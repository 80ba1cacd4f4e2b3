/*
 * Sums any number of inputs. Each connection renders into its own scratch buffer, then every
 * interleaved slot of dst becomes the plain sum of those buffers at that index, with no scaling or
 * clipping.
 */
package app.audio2

class Mixer(vararg connections: MediaDecoders.AudioConnection) : MediaDecoders.ProcessingNode(
  Integer.MAX_VALUE,
  *connections
) {
  private var buffers = ArrayList<FloatArray>()

  override fun process(
    dst: FloatArray,
    time: Double,
    graph: MediaDecoders
  ) {
    val inputs = connections()

    BufferResizer.resizeBuffers(buffers, graph, inputs.size)

    inputs.forEachIndexed { i, o -> o.process(buffers[i], time, graph) }

    repeat(graph.framesPerBuffer) { sample ->
      repeat(graph.channelCount) { channel ->
        val index = channel + sample * graph.channelCount
        var o = 0f
        buffers.forEach {
          o += it[index]
        }
        dst[index] = o
      }
    }
  }
}
