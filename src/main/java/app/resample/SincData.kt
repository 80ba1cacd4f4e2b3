package app.resample

/**
 * State of the sinc converter: the filter table and a ring of buffered input samples, with
 * bCurrent the sample the next output is centred on.
 */
class SincData(
    var sincMagicMarker: Int = 0,
    var channels: Int = 0,
    var inCount: Long = 0,
    var inUsed: Long = 0,
    var outCount: Long = 0,
    var outGen: Long = 0,
    val coeffs: DoubleArray,
    val coeffHalfLen: Int,
    val indexInc: Int,
    var bCurrent: Int = 0,
    var bEnd: Int = 0,
    var bRealEnd: Int = -1,
    val bLen: Int,
    val buffer: FloatArray,
    val sums: DoubleArray
): ResampleData
