/*
 * Splits a short iterator into arrays of exactly size elements, read on demand into one buffer.
 */
package app.shorts

import java.util.NoSuchElementException

// Only full chunks are produced; step and partialWindows are not used.
internal class ShortChunkIterator(private val source: ShortIterator, private val size: Int, step: Int, partialWindows: Boolean): ChunkIterator {
    private val buffer = ShortArray(size)

    /**
     * True while a full chunk sits in the buffer and has not yet been returned by next.
     */
    private var done = false

    override fun hasNext(): Boolean {
        if (!done) {
            prepareNext()
        }
        // Returns true only when a complete chunk could be filled.
        return done
    }

    override fun next(): ShortArray {
        if (!done) {
            prepareNext()
        }
        if (!done) {
            throw NoSuchElementException()
        } else {
            done = false
            // The same buffer is returned on every call, so the next fill overwrites the previous
            // chunk.
            return buffer
        }
    }

    private fun prepareNext() {
        var i = 0
        while (i < size) {
            if (!source.hasNext()) break
            buffer[i] = source.next()
            i++
        }
        if (i >= size) {
            done = true
        }
    }
}
