/*
 * Finds which segment of a SegmentedByteString holds a byte position, using a binary search over
 * its directory.
 */
package app.io.buffer

import ci.SegmentedByteString

fun IntArray.binarySearch(value: Int, fromIndex: Int, toIndex: Int): Int {
    var low = fromIndex
    var high = toIndex - 1

    while (low <= high) {
        val mid = (low + high).ushr(1) // safe from overflows
        val midVal = this[mid]

        when {
            midVal < value -> low = mid + 1
            midVal > value -> high = mid - 1
            else -> return mid // value found
        }
    }
    // A miss encodes the insertion point as a negative number. For example, searching 5 in [2,4,8]
    // ends with low=2 and returns -3.
    return -(low + 1) // value not found.
}

internal fun SegmentedByteString.segmentIndex(pos: Int): Int {
    var i: Int = directory.binarySearch(pos + 1, 0, segments.size)
    return when {
        i >= 0 -> {
            i
        }
        else -> {
            // Inverting -(low+1) gives low back. For example, -3 becomes 2: the first entry
            // greater than the value.
            i.inv()
        }
    }
}
