package app.resample

/**
 * One processing call's input and output: interleaved frames, counts in frames, and the ratio
 * output rate / input rate. The converter fills inputUsed and outputGen.
 */
class ScratchData(
    var inputData: FloatArray? = null,
    var outputData: FloatArray? = null,
    var inputFrames: Long = 0,
    var outputFrames: Long = 0,
    var inputUsed: Long = 0,
    var outputGen: Long = 0,
    var inputOffset: Int = 0,
    var outputOffset: Int = 0,
    var endOfInput: Int = 0,
    var srcRatio: Double = 0.0
)
