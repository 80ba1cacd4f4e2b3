package app.audio2

object BufferResizer {
    /**
     * Update buffers to match the requested buffer count and buffer size of graph
     */
    fun resizeBuffers(buffers: MutableList<FloatArray>, graph: MediaDecoders, count: Int) {
        // Drop mismatched buffers first so every kept one holds channelCount × framesPerBuffer
        // floats, e.g. 2 × 256 = 512.
        val bufferSize = graph.channelCount * graph.framesPerBuffer
        buffers.removeAll { it.size != bufferSize }
        while (buffers.size < count) {
            buffers.add(FloatArray(graph.channelCount * graph.framesPerBuffer))
        }
        while (buffers.size > count) {
            buffers.removeAt(buffers.lastIndex)
        }
    }
}
