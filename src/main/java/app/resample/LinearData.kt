/*
 * Mutable state of the linear converter, kept as its ResampleData; every field starts at zero or
 * null.
 */
package app.resample

data class LinearData(
    var linearMagicMarker: Int = 0,
    var channels: Int = 0,
    var reset: Int = 0,
    var inCount: Long = 0,
    var inUsed: Long = 0,
    var outCount: Long = 0,
    var outGen: Long = 0,
    var lastValue: FloatArray? = null
): ResampleData
