/*
 * ResampleData holding counters, a marker, a reset flag and a lastValue sample array.
 */
package app.resample

data class ZohData(
    var zohMagicMarker: Int = 0,
    var channels: Int = 0,
    var reset: Int = 0,
    var inCount: Long = 0,
    var inUsed: Long = 0,
    var outCount: Long = 0,
    var outGen: Long = 0,
    var lastValue: FloatArray? = null
): ResampleData {

    /**
     * Data-class copy() shares arrays, so lastValue is cloned separately and the two objects do
     * not share samples.
     */
    fun deepCopy(): ZohData {
        val lastValueCopy = lastValue?.copyOf()
        return copy(lastValue = lastValueCopy)
    }
}
