package com.prinovo.libsamplerate_kotlin

import app.resample.ConverterFactory
import app.resample.ScratchData
import app.resample.SincData
import app.resample.SrcPrivate
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Band-limited converter: each output frame is the input convolved with a windowed sinc centred
 * on the output position. The filter is widened by 1 / ratio when downsampling.
 */
object SincConverter {
    // Table entries per input sample, and input samples on each side of the centre
    private const val FASTEST_INCREMENT = 128
    private const val FASTEST_ZERO_CROSSINGS = 20
    // Cut-off as a fraction of the lower Nyquist frequency, and the Kaiser window's shape
    private const val FASTEST_CUTOFF = 0.83
    private const val FASTEST_BETA = 8.6
    private const val MAX_RATIO = 256.0

    private val fastestCoeffs by lazy {
        makeCoeffs(FASTEST_INCREMENT, FASTEST_ZERO_CROSSINGS, FASTEST_CUTOFF, FASTEST_BETA)
    }

    /**
     * Right half of the filter, coeffs[i] at i / increment input samples from the centre, with
     * two entries past the half length for interpolation.
     */
    private fun makeCoeffs(increment: Int, zeroCrossings: Int, cutoff: Double, beta: Double): DoubleArray {
        val halfLen = increment * zeroCrossings
        val windowLen = (halfLen + 1).toDouble()
        return DoubleArray(halfLen + 2) { i ->
            val x = i.toDouble() / increment
            val sinc = if (i == 0) 1.0 else sin(PI * cutoff * x) / (PI * cutoff * x)
            val w = i / windowLen
            cutoff * sinc * besselI0(beta * sqrt(max(0.0, 1.0 - w * w))) / besselI0(beta)
        }
    }

    private fun besselI0(x: Double): Double {
        var sum = 1.0
        var term = 1.0
        var k = 1
        while (term > 1e-12 * sum) {
            term *= (x / (2.0 * k)) * (x / (2.0 * k))
            sum += term
            k++
        }
        return sum
    }

    fun sincReset(psrc: SrcPrivate) {
        val filter = psrc.privateData as? SincData ?: return
        filter.bCurrent = 0
        filter.bEnd = 0
        filter.bRealEnd = -1
        filter.buffer.fill(0f)
    }

    fun sincInit(psrc: SrcPrivate, srcEnum: ConverterType) {
        if (srcEnum !== ConverterType.SRC_SINC_FASTEST) {
            throw SRC_ERR_BAD_CONVERTER()
        }
        val coeffs = fastestCoeffs
        val halfLen = coeffs.size - 2
        // Room for the filter at the lowest ratio on both sides of the current position
        var bLen = 3 * ((halfLen + 2.0) / FASTEST_INCREMENT * MAX_RATIO + 1).roundToInt()
        bLen = max(bLen, 4096) * psrc.channels + 1

        psrc.privateData = SincData(
            sincMagicMarker = ConverterFactory.magicMarker(),
            channels = psrc.channels,
            coeffs = coeffs,
            coeffHalfLen = halfLen,
            indexInc = FASTEST_INCREMENT,
            bLen = bLen,
            buffer = FloatArray(bLen + psrc.channels),
            sums = DoubleArray(psrc.channels)
        )

        psrc.constProcess = { p0, p1 -> sincVariProcess(p0, p1) }
        psrc.variProcess = { p0, p1 -> sincVariProcess(p0, p1) }
        psrc.reset = { p0 -> sincReset(p0) }

        sincReset(psrc)
    }

    private fun fmodOne(x: Double): Double {
        val res = x - x.roundToInt()
        return if (res < 0.0) res + 1.0 else res
    }

    fun sincVariProcess(psrc: SrcPrivate, data: ScratchData) {
        val filter = psrc.privateData as? SincData ?: throw SRC_ERR_NO_PRIVATE()
        val channels = filter.channels

        filter.inCount = data.inputFrames * channels
        filter.outCount = data.outputFrames * channels
        filter.inUsed = 0
        filter.outGen = 0

        var srcRatio = psrc.lastRatio
        if (srcRatio < 1.0 / 256.0 || srcRatio > 256.0) {
            throw SRC_ERR_BAD_INTERNAL_STATE()
        }

        // Input samples the filter reaches on each side of the centre
        var count = (filter.coeffHalfLen + 2.0) / filter.indexInc
        val minRatio = min(psrc.lastRatio, data.srcRatio)
        if (minRatio < 1.0) count /= minRatio
        val halfFilterChanLen = channels * (count.roundToInt() + 1)

        var inputIndex = psrc.lastPosition
        var rem = fmodOne(inputIndex)
        filter.bCurrent = (filter.bCurrent + channels * (inputIndex - rem).roundToInt()) % filter.bLen
        inputIndex = rem

        val terminate = 1.0 / srcRatio + 1e-20

        while (filter.outGen < filter.outCount) {
            var samplesInHand = (filter.bEnd - filter.bCurrent + filter.bLen) % filter.bLen
            if (samplesInHand <= halfFilterChanLen) {
                prepareData(filter, data, halfFilterChanLen)
                samplesInHand = (filter.bEnd - filter.bCurrent + filter.bLen) % filter.bLen
                if (samplesInHand <= halfFilterChanLen) break
            }

            // At the end of input, stop once the position passes the last real sample.
            if (filter.bRealEnd >= 0 && filter.bCurrent + inputIndex + terminate > filter.bRealEnd) break

            if (filter.outCount > 0 && abs(psrc.lastRatio - data.srcRatio) > 1e-10)
                srcRatio = psrc.lastRatio + filter.outGen * (data.srcRatio - psrc.lastRatio) / filter.outCount

            val increment = filter.indexInc * min(srcRatio, 1.0)
            calcOutput(filter, inputIndex, increment, increment / filter.indexInc, data.outputData!!,
                filter.outGen.toInt() + data.outputOffset)
            filter.outGen += channels

            inputIndex += 1.0 / srcRatio
            rem = fmodOne(inputIndex)
            filter.bCurrent = (filter.bCurrent + channels * (inputIndex - rem).roundToInt()) % filter.bLen
            inputIndex = rem
        }

        psrc.lastPosition = inputIndex
        psrc.lastRatio = srcRatio
        data.inputUsed = filter.inUsed / channels
        data.outputGen = filter.outGen / channels
    }

    /**
     * Copies input into the buffer, keeping halfFilterChanLen samples of history before bCurrent.
     * At the end of input, zeros follow the last sample so the filter can run past it.
     */
    private fun prepareData(filter: SincData, data: ScratchData, halfFilterChanLen: Int) {
        if (filter.bRealEnd >= 0) return

        var len: Int
        if (filter.bCurrent == 0) {
            // First call: zeros stand for the history before the first sample.
            len = filter.bLen - 2 * halfFilterChanLen
            filter.bCurrent = halfFilterChanLen
            filter.bEnd = halfFilterChanLen
        } else if (filter.bEnd + halfFilterChanLen + filter.channels < filter.bLen) {
            len = max(filter.bLen - filter.bCurrent - halfFilterChanLen, 0)
        } else {
            moveToStart(filter, halfFilterChanLen)
            len = max(filter.bLen - filter.bCurrent - halfFilterChanLen, 0)
        }

        len = min((filter.inCount - filter.inUsed).toInt(), len)
        len -= len % filter.channels

        data.inputData!!.copyInto(filter.buffer, filter.bEnd, filter.inUsed.toInt() + data.inputOffset,
            filter.inUsed.toInt() + data.inputOffset + len)
        filter.bEnd += len
        filter.inUsed += len

        if (filter.inUsed == filter.inCount && filter.bEnd - filter.bCurrent < 2 * halfFilterChanLen &&
            data.endOfInput != 0) {
            if (filter.bLen - filter.bEnd < halfFilterChanLen + 5) moveToStart(filter, halfFilterChanLen)

            filter.bRealEnd = filter.bEnd
            len = halfFilterChanLen + 5
            if (filter.bEnd + len > filter.bLen) len = filter.bLen - filter.bEnd
            filter.buffer.fill(0f, filter.bEnd, filter.bEnd + len)
            filter.bEnd += len
        }
    }

    // Moves the unread samples and their history to the start of the buffer
    private fun moveToStart(filter: SincData, halfFilterChanLen: Int) {
        val len = filter.bEnd - filter.bCurrent
        filter.buffer.copyInto(filter.buffer, 0, filter.bCurrent - halfFilterChanLen, filter.bEnd)
        filter.bCurrent = halfFilterChanLen
        filter.bEnd = filter.bCurrent + len
    }

    private fun calcOutput(filter: SincData, inputIndex: Double, increment: Double, scale: Double,
                           output: FloatArray, outIndex: Int) {
        val channels = filter.channels
        val sums = filter.sums
        sums.fill(0.0)

        // Left half: the current sample and those before it
        var filterIndex = inputIndex * increment
        var dataIndex = filter.bCurrent
        while (filterIndex <= filter.coeffHalfLen) {
            val c = coeffAt(filter.coeffs, filterIndex)
            for (ch in 0 until channels) sums[ch] += c * filter.buffer[dataIndex + ch]
            filterIndex += increment
            dataIndex -= channels
        }

        // Right half: the samples after it
        filterIndex = (1.0 - inputIndex) * increment
        dataIndex = filter.bCurrent + channels
        while (filterIndex <= filter.coeffHalfLen) {
            val c = coeffAt(filter.coeffs, filterIndex)
            for (ch in 0 until channels) sums[ch] += c * filter.buffer[dataIndex + ch]
            filterIndex += increment
            dataIndex += channels
        }

        for (ch in 0 until channels) output[outIndex + ch] = (scale * sums[ch]).toFloat()
    }

    private fun coeffAt(coeffs: DoubleArray, index: Double): Double {
        val i = floor(index).toInt()
        return coeffs[i] + (index - i) * (coeffs[i + 1] - coeffs[i])
    }
}
