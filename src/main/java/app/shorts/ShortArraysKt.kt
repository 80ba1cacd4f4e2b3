/*
 * Extension helpers that chain short iterators: iterate an array, group values into chunks, reduce
 * each chunk to its maximum, map each value to a byte, and collect the bytes into an array.
 */
package app.shorts

public operator fun ShortArray.iterator(): ShortIterator = ShortArrayIterator(this)

public fun ShortIterator.map(transform: (Short) -> Byte): ByteIterator = MappedByteIterator(this, transform)

// Largest element of the array, or 0 when the array is empty.
public fun ShortArray.max(): Short {
    if (isEmpty()) return 0
    var max = this[0]
    // The range 1..lastIndex is empty for one element, so max stays this[0].
    for (i in 1..lastIndex) {
        val element = this[i]
        if (max < element) max = element
    }
    return max
}

public fun ShortIterator.chunked(size: Int, step: Int = 1, partialWindows: Boolean = false): ChunkIterator =
        ShortChunkIterator(this, size, step, partialWindows)

public fun ChunkIterator.flatten(): ShortIterator = FlattenedShortIterator(this)

public fun ByteIterator.toByteArray(): ByteArray {
    var num = 8192
    var array = ByteArray(8192)
    var offset = 0
    while (hasNext()) {
        // The capacity doubles when full, so 10000 bytes grow it from 8192 to 16384.
        if (offset >= num) {
            num = num shl 1
            array = array.copyOf(num)
        }
        array[offset++] = next()
    }
    // The array is trimmed to the bytes written, so 10000 bytes give a 10000-length array.
    if (offset != num) array = array.copyOf(offset)
    return array
}
