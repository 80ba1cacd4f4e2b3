/*
 * Resamples interleaved audio by linear interpolation. fallbackInit stores a LinearData as the
 * state's private data and installs linearVariProcess and fallbackReset as its callbacks. Each
 * process call carries the fractional read position and ratio in SrcPrivate, and the last consumed
 * frame in LinearData, into the next call. This keeps output continuous across blocks.
 */
package com.prinovo.libsamplerate_kotlin

import app.resample.ConverterFactory
import app.resample.LinearData
import app.resample.ScratchData
import app.resample.SrcPrivate
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Linear interpolation converter, the last one setupConverter tries.
 */
object FallbackConverter {

    fun fallbackReset(psrc: SrcPrivate) {
        // Does nothing when the private data is not LinearData.
        val linear = psrc.privateData as? LinearData ?: return

        linear.channels = psrc.channels
        // Makes the next process call seed lastValue from its first input frame.
        linear.reset = 1
        linear.lastValue = FloatArray(linear.channels)
    }

    fun fallbackInit(psrc: SrcPrivate, srcEnum: ConverterType) {
        // Only SRC_LINEAR is accepted.
        if (srcEnum !== ConverterType.SRC_LINEAR) {
            throw SRC_ERR_BAD_CONVERTER()
        }
        val linear = LinearData()
        psrc.privateData = linear

        linear.linearMagicMarker = ConverterFactory.magicMarker()
        linear.channels = psrc.channels

        // Constant and varying ratios use the same routine.
        psrc.constProcess = { p0, p1 -> linearVariProcess(p0, p1) }
        psrc.variProcess = { p0, p1 -> linearVariProcess(p0, p1) }
        psrc.reset = { p0 -> fallbackReset(p0) }

        fallbackReset(psrc)
    }

    fun linearVariProcess(psrc: SrcPrivate, data: ScratchData) {
        // With no input frames, it returns leaving inputUsed and outputGen untouched.
        if (data.inputFrames <= 0) return

        val linear = psrc.privateData as? LinearData ?: throw SRC_ERR_NO_PRIVATE()
        val input = data.inputData!!
        val output = data.outputData!!
        val lastValue = linear.lastValue!!

        // After a reset the first input frame stands in for the frame before it.
        if (linear.reset != 0) {
            for (k in 0 until linear.channels) {
                lastValue[k] = input[k + data.inputOffset]
            }
            linear.reset = 0
        }

        // Counts are in samples, frames times channels.
        linear.inCount = data.inputFrames * linear.channels
        linear.outCount = data.outputFrames * linear.channels
        linear.inUsed = 0
        linear.outGen = 0

        var srcRatio = psrc.lastRatio
        // Throws when the stored ratio is outside [1/256, 256].
        if (srcRatio < 1.0 / 256.0 || srcRatio > 256.0) {
            throw SRC_ERR_BAD_INTERNAL_STATE()
        }

        var t = psrc.lastPosition
        // Outputs between the held last frame and the first new input frame.
        while (t < 1.0 && linear.outGen < linear.outCount && linear.inUsed + linear.channels * (1.0 + t) < linear.inCount) {
            // The ratio ramps linearly from lastRatio to the requested one across the block. For
            // example, with lastRatio 1, target 2, outCount 100 and outGen 50, the ratio is 1.5.
            if (linear.outCount > 0 && abs(psrc.lastRatio - data.srcRatio) > 1e-20)
                srcRatio = psrc.lastRatio + linear.outGen * (data.srcRatio - psrc.lastRatio) / linear.outCount
            for (k in 0 until linear.channels) {
                output[linear.outGen.toInt() + data.outputOffset] =
                    (lastValue[k] + t * (input[k + data.inputOffset] - lastValue[k])).toFloat()
                linear.outGen++
            }
            // Each output frame advances 1/ratio input frames, so ratio 2 steps 0.5.
            t += 1.0 / srcRatio
        }

        var position = t
        // roundToInt rounds to the nearest whole number, so the remainder can be negative and is
        // lifted by one. For example, t = 2.7 rounds to 3, giving -0.3 and then 0.7, and inUsed
        // grows by 2 frames.
        t -= t.roundToInt()
        if (t < 0.0) t += 1.0
        linear.inUsed += linear.channels * (position - t).roundToInt()

        while (linear.outGen < linear.outCount && linear.inUsed + linear.channels * t < linear.inCount) {
            if (linear.outCount > 0 && abs(psrc.lastRatio - data.srcRatio) > 1e-20)
                srcRatio = psrc.lastRatio + linear.outGen * (data.srcRatio - psrc.lastRatio) / linear.outCount

            for (k in 0 until linear.channels) {
                // Interpolates between the frame before inUsed and the frame at it, with t as the
                // fraction between them.
                val previous = input[linear.inUsed.toInt() - linear.channels + k + data.inputOffset]
                val next = input[linear.inUsed.toInt() + k + data.inputOffset]
                output[linear.outGen.toInt() + data.outputOffset] = (previous + t * (next - previous)).toFloat()
                linear.outGen++
            }

            t += 1.0 / srcRatio
            position = t
            t -= t.roundToInt()
            if (t < 0.0) t += 1.0
            linear.inUsed += linear.channels * (position - t).roundToInt()
        }
        // Frames stepped past the end of the input are skipped at the start of the next call.
        if (linear.inUsed > linear.inCount) {
            // For example, an overshoot of 2 stereo samples is one frame, so t grows by 1.
            t += ((linear.inUsed - linear.inCount) / linear.channels).toDouble()
            linear.inUsed = linear.inCount
        }

        psrc.lastPosition = t
        if (linear.inUsed > 0) {
            for (k in 0 until linear.channels) {
                // Keeps the last consumed frame for the next call's first loop.
                lastValue[k] = input[linear.inUsed.toInt() - linear.channels + k + data.inputOffset]
            }
        }
        psrc.lastRatio = srcRatio
        // Converted from samples back to frames.
        data.inputUsed = linear.inUsed / linear.channels
        data.outputGen = linear.outGen / linear.channels
    }
}
