package app.shorts

import java.util.NoSuchElementException

/**
 * A [ShortIterator] to iterate over the elements of an [ShortArray].
 */
internal class ShortArrayIterator(private val array: ShortArray) : ShortIterator() {
    /**
     * Arrays have a fixed length, so reading the size once stays correct for the whole iteration.
     */
    private val size = array.size

    private var index = 0

    override fun hasNext() = index < size

    // Once the array is exhausted this throws a NoSuchElementException
    // instead of an index-out-of-bounds error.
    override fun nextShort(): Short {
        if (index >= size) {
            throw NoSuchElementException()
        }
        return array[index++]
    }
}
