package app.collections

// Sorted set of longs kept in a growing array.
class LongSortedSet(capacity: Int = 1024) {
    private var array = LongArray(capacity)
    var size: Int = 0
        private set

    fun add(v: Long): Boolean {
        if (size <= 0) {
            if (size >= array.size) grow()
            array[0] = v
            size = 1
            return true
        }
        val idx = array.binarySearch(v, 0, size)
        if (idx >= 0) return false
        // Absent keys come back as -(insertion point) - 1, so idx -3 gives ins 2.
        val ins = -(idx + 1)
        if (size >= array.size) grow()
        // Shifts the tail one slot right to open ins; grow() has already made room.
        System.arraycopy(array, ins, array, ins + 1, size - ins)
        array[ins] = v
        size++
        return true
    }

    // Returns v if present, else the largest stored value below it, or null.
    fun lower(v: Long): Long? {
        if (size <= 0) return null
        val fe = array.binarySearch(v, 0, size)
        if (fe >= 0) return v
        val ins = -(fe + 1)
        return if (ins > 0) array[ins - 1] else null
    }

    private fun grow() {
        // Doubles capacity until the step reaches 1 shl 20, then grows by that fixed step, e.g.
        // 1024 to 2048.
        val newSize = array.size + minOf(array.size, 1 shl 20)
        array = array.copyOf(newSize)
    }
}
