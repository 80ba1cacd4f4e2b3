/*
 * Implements zero-order-hold resampling, where each output frame repeats the latest input frame at
 * or before its position. zohInit replaces the state's private data with a new ZohData and
 * installs the process, reset and copy callbacks. zohVariProcess then consumes interleaved input,
 * keeping the fractional position in lastPosition and the held frame in lastValue from one call to
 * the next.
 */
package com.prinovo.libsamplerate_kotlin

import app.resample.ConverterFactory
import app.resample.ScratchData
import app.resample.SrcPrivate
import app.resample.ZohData
import kotlin.math.abs
import kotlin.math.roundToInt

object ZohConverter {

        /**
         * Does nothing when the source has no private data; otherwise stores the result of
         * deepCopy of the source's ZohData in the target.
         */
        fun zohCopy(from: SrcPrivate, to: SrcPrivate) {
            if (from.privateData == null) return
            val from_zoh = from.privateData as? ZohData
                ?: throw IllegalStateException("No private data exist")
            to.privateData = from_zoh.deepCopy()
        }

        /**
         * Allocates a zeroed held frame and sets reset so that the next process call seeds it from
         * the first input frame.
         */
        fun zohReset(psrc: SrcPrivate) {
            val pzoh = psrc.privateData as? ZohData ?: return

            pzoh.channels = psrc.channels
            pzoh.reset = 1

            pzoh.lastValue = FloatArray(pzoh.channels)
        }

        fun zohInit(psrc: SrcPrivate, src_enum: ConverterType) {
            if (src_enum !== ConverterType.SRC_ZERO_ORDER_HOLD) {
                throw SRC_ERR_BAD_CONVERTER()
            }
            var pzoh: ZohData? = null
            if (psrc.privateData != null) {
                psrc.privateData = null
            }

            if (psrc.privateData == null) {
                pzoh = ZohData()
                psrc.privateData = pzoh
            }
            pzoh ?: throw SRC_ERR_MALLOC_FAILED()


            pzoh.zohMagicMarker = ConverterFactory.magicMarker()
            pzoh.channels = psrc.channels

            // The constant and the variable path both use zohVariProcess.
            psrc.constProcess = { p0, p1 -> zohVariProcess(p0,p1) }

            psrc.variProcess = { p0, p1 -> zohVariProcess(p0,p1) }

            psrc.reset = { p0 -> zohReset(p0) }

            psrc.copy = { p0, p1 -> zohCopy(p0,p1) }

            zohReset(psrc)
        }

        fun zohVariProcess(psrc: SrcPrivate, data: ScratchData) {

            if (data.inputFrames <= 0) return

            if (psrc.privateData == null) {
                throw SRC_ERR_NO_PRIVATE()
            }
            var zoh = psrc.privateData as? ZohData
                ?: throw IllegalStateException("No private data exist")

            // After a reset, the held frame becomes the first input frame.
            if (zoh.reset != 0) {
                for (k in 0 until zoh.channels) {
                    zoh.lastValue!![k] = data.inputData!![k + data.inputOffset]
                }
                zoh.reset = 0
            }

            // Counts are in samples, frames times channels, because the data is interleaved.
            zoh.inCount = data.inputFrames * zoh.channels
            zoh.outCount = data.outputFrames * zoh.channels
            zoh.inUsed = 0
            zoh.outGen = 0

            // Calculate first output.
            var srcRatio = psrc.lastRatio
            if (srcRatio < 1.0 / 256.0 ||
                srcRatio > 256.0) {
                throw SRC_ERR_BAD_INTERNAL_STATE()
            }

            var t = psrc.lastPosition
            // Positions below 1.0 fall before this call's first input frame, so the frame held
            // from the previous call is repeated.
            while (t < 1.0 && zoh.outGen < zoh.outCount && zoh.inUsed + zoh.channels * t < zoh.inCount) {
                if (zoh.outCount > 0 && abs(psrc.lastRatio - data.srcRatio) > 1e-20)
                    // The ratio is interpolated linearly across the output; for example lastRatio
                    // 1.0, requested 2.0, outCount 100 and outGen 50 give 1.5.
                    srcRatio = psrc.lastRatio + zoh.outGen * (data.srcRatio - psrc.lastRatio) / zoh.outCount
                for (k in 0 until zoh.channels) {
                    data.outputData!![zoh.outGen.toInt() + data.outputOffset] = zoh.lastValue!![k]
                    zoh.outGen++
                }
                t += (1.0 / srcRatio)
            }

            // Keep the fractional part of the position and advance the input by the whole part.
            val position = t
            // Rounding and then correcting negatives keeps the fraction: t of 1.7 rounds to 2,
            // becomes -0.3 and then 0.7, and the input advances one frame.
            t -= t.roundToInt()
            if (t < 0.0) t += 1.0
            zoh.inUsed += zoh.channels * (position - t).roundToInt()

            while (zoh.outGen < zoh.outCount && zoh.inUsed + zoh.channels * t <= zoh.inCount) {
                if (zoh.outCount > 0 && abs(psrc.lastRatio - data.srcRatio) > 1e-20)
                    srcRatio = psrc.lastRatio + zoh.outGen * (data.srcRatio - psrc.lastRatio) / zoh.outCount

                for (k in 0 until zoh.channels) {
                    data.outputData!![zoh.outGen.toInt() + data.outputOffset] =
                        data.inputData!![zoh.inUsed.toInt() - zoh.channels + k + data.inputOffset]
                    zoh.outGen++
                }

                t += (1.0 / srcRatio)
                val step = t
                t -= t.roundToInt()
                if (t < 0.0) t += 1.0
                zoh.inUsed += zoh.channels * (step - t).roundToInt()
            }
            if (zoh.inUsed > zoh.inCount) {
                // Any overshoot past the input is carried into t so that the next call starts
                // further on; with 2 channels, inUsed 10 and inCount 8, t gains 1.
                t += ((zoh.inUsed - zoh.inCount) / zoh.channels).toDouble()
                zoh.inUsed = zoh.inCount
            }

            psrc.lastPosition = t
            if (zoh.inUsed > 0) {
                for (k in 0 until zoh.channels) {
                    // Keeps the last consumed frame for the next call's leading outputs.
                    zoh.lastValue!![k] = data.inputData!![zoh.inUsed.toInt() - zoh.channels + k + data.inputOffset]
                }
            }
            psrc.lastRatio = srcRatio
            // Reports the sample counts back as frames.
            data.inputUsed = zoh.inUsed / zoh.channels
            data.outputGen = zoh.outGen / zoh.channels
        }
    }
