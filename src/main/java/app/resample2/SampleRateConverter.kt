/*
 * Converts interleaved signed PCM (8, 16 or 24 bit) held in a ByteBuffer into interleaved floats
 * with this converter's channel count, and can also change the sample rate. process picks one of
 * three paths on each call. With equal rates it only decodes. With the Neighbor type it picks the
 * nearest source frame for each output frame, without keeping any state. Otherwise it decodes into
 * outputBuffer, appends those frames to pendingInput and passes everything buffered to the
 * libsamplerate state. After each call, results are read through outputBufferArray and frameCount,
 * and only the libsamplerate path keeps state between calls, which reset clears.
 */
package app.resample2

import app.resample.ConverterState
import app.resample.ScratchData
import com.prinovo.libsamplerate_kotlin.ConverterType
import com.prinovo.libsamplerate_kotlin.createState
import com.prinovo.libsamplerate_kotlin.processData
import com.prinovo.libsamplerate_kotlin.resetState
import media.codec.SampleFormat
import java.nio.ByteBuffer
import kotlin.math.ceil

class SampleRateConverter(
    private val channels: Int,
    private val conversionType: ConversionType,
) {
    /**
     * If the mapper yields null for the conversion type, the fastest sinc converter is used
     * instead.
     */
    private val converterType: ConverterType =
        ConverterTypeMapper.toConverterType(conversionType) ?: ConverterType.SRC_SINC_FASTEST
    /**
     * Created once for the fixed channel count; its filter history carries over between process
     * calls until reset.
     */
    private val srcState: ConverterState = createState(converterType, channels)
    /**
     * Reused request block; runResampler rewrites every field it relies on before each processData
     * call.
     */
    private val srcData = ScratchData()
    /**
     * Holds the latest result. On the libsamplerate path it first serves as scratch for decoded
     * input and is then overwritten with resampled frames. It only ever grows.
     */
    private var outputBuffer = FloatArray(0)
    private var outputFrameCount = 0
    /**
     * Interleaved input frames the converter has not yet consumed; only the first bufferedFrames *
     * channels floats are meaningful.
     */
    private var pendingInput = FloatArray(0)
    private var bufferedFrames = 0

    /**
     * Returns the live array, not a copy, and it may be longer than the result: read only the
     * first frameCount * channels values, and do so before the next process call.
     */
    val outputBufferArray get() = outputBuffer

    val frameCount get() = outputFrameCount

    fun process(
        bb: ByteBuffer,
        inputFormat: SampleFormat,
        frameCount: Int,
        channelCount: Int,
        endOfStream: Boolean,
        inputSampleRate: Int,
        outputSampleRate: Int,
    ) {
        // Equal rates skip resampling on every path, so pendingInput is neither filled nor drained
        // by such a call.
        if (inputSampleRate == outputSampleRate) {
            when (inputFormat) {
                SampleFormat.PCM_SIGNED_16 -> readPcm16(bb, frameCount, channelCount)
                SampleFormat.PCM_SIGNED_24 -> readPcm24(bb, frameCount, channelCount)
                SampleFormat.PCM_SIGNED_8 -> readPcm8(bb, frameCount, channelCount)
                else -> throw UnsupportedOperationException("Sample Format: $inputFormat")
            }
        } else if (conversionType == ConversionType.Neighbor) {
            // Neighbor mode never touches pendingInput or the converter state; each block is
            // resampled on its own.
            when (inputFormat) {
                SampleFormat.PCM_SIGNED_16 -> resamplePcm16(
                    bb,
                    frameCount,
                    channelCount,
                    endOfStream,
                    inputSampleRate,
                    outputSampleRate
                )
                SampleFormat.PCM_SIGNED_24 -> resamplePcm24(
                    bb,
                    frameCount,
                    channelCount,
                    endOfStream,
                    inputSampleRate,
                    outputSampleRate
                )
                SampleFormat.PCM_SIGNED_8 -> resamplePcm8(
                    bb,
                    frameCount,
                    channelCount,
                    endOfStream,
                    inputSampleRate,
                    outputSampleRate
                )
                else -> throw UnsupportedOperationException("Sample Format: $inputFormat")
            }
        } else {
            // Other types go through libsamplerate, which may hold back input and return fewer
            // frames than the rate ratio alone suggests.
            when (inputFormat) {
                SampleFormat.PCM_SIGNED_16 -> processPcm16(
                    bb,
                    frameCount,
                    channelCount,
                    endOfStream,
                    inputSampleRate,
                    outputSampleRate
                )
                SampleFormat.PCM_SIGNED_24 -> processPcm24(
                    bb,
                    frameCount,
                    channelCount,
                    endOfStream,
                    inputSampleRate,
                    outputSampleRate
                )
                SampleFormat.PCM_SIGNED_8 -> processPcm8(
                    bb,
                    frameCount,
                    channelCount,
                    endOfStream,
                    inputSampleRate,
                    outputSampleRate
                )
                else -> throw UnsupportedOperationException("Sample Format: $inputFormat")
            }
        }
    }

    private fun readPcm16(bb: ByteBuffer, frameCount: Int, channelCount: Int) {
        ensureOutputCapacity(frameCount)
        outputFrameCount = frameCount
        // With matching counts samples are copied one to one; getShort takes an absolute byte
        // index, so the buffer position is untouched and the buffer's current byte order applies.
        if (channelCount == channels) {
            val sampleCount = frameCount * channels
            val shortsAsFloats = sampleCount - 1
            for (i in 0..shortsAsFloats) {
                // Dividing by 32767 maps 32767 to 1.0 and -32768 to about -1.00003.
                outputBuffer[i] = (bb.getShort(i * 2) / Short.MAX_VALUE.toFloat())
            }
        } else {
            for (f in 0 until frameCount) {
                for (ch in 0 until channels) {
                    // Channel ch reads source channel ch % channelCount. Mono input into a stereo
                    // converter therefore duplicates the one sample into both channels, while
                    // stereo input into a mono converter keeps only channel 0.
                    val sample = (bb.getShort((f * channelCount + (ch % channelCount)) * 2) /
                            Short.MAX_VALUE.toFloat())
                    outputBuffer[f * channels + ch] = sample
                }
            }
        }
    }

    private fun readPcm24(bb: ByteBuffer, frameCount: Int, channelCount: Int) {
        ensureOutputCapacity(frameCount)
        outputFrameCount = frameCount
        if (channelCount == channels) {
            val sampleCount = frameCount * channels
            val shortsAsFloats = sampleCount - 1
            for (i in 0..shortsAsFloats) {
                val index = i * 3
                // Little-endian 24-bit sample, sign taken from the top byte
                val sample = (bb.get(index).toInt() and 0xFF shl 0) or
                        (bb.get(index + 1).toInt() and 0xFF shl 8) or
                        (bb.get(index + 2).toInt() shl 16)
                // Bytes FF FF 7F give 8388607 and so 1.0; bytes 00 00 80 give -8388608, about
                // -1.0000001, because only the top byte is sign-extended.
                outputBuffer[i] = (sample / 8388607f)
            }
        } else {
            for (f in 0 until frameCount) {
                for (ch in 0 until channels) {
                    val index = (f * channelCount + (ch % channelCount)) * 3
                    val sample = (bb.get(index).toInt() and 0xFF shl 0) or
                            (bb.get(index + 1).toInt() and 0xFF shl 8) or
                            (bb.get(index + 2).toInt() shl 16)
                    outputBuffer[f * channels + ch] = (sample / 8388607f)
                }
            }
        }
    }

    private fun readPcm8(bb: ByteBuffer, frameCount: Int, channelCount: Int) {
        ensureOutputCapacity(frameCount)
        outputFrameCount = frameCount
        if (channelCount == channels) {
            val sampleCount = frameCount * channels
            val bytesAsFloats = sampleCount - 1
            for (i in 0..bytesAsFloats) {
                // bb[i] is an absolute signed byte read, so 127 maps to 1.0 and -128 to about
                // -1.008.
                outputBuffer[i] = (bb[i] / Byte.MAX_VALUE.toFloat())
            }
        } else {
            for (f in 0 until frameCount) {
                for (ch in 0 until channels) {
                    val sample = (bb[f * channelCount + (ch % channelCount)] / Byte.MAX_VALUE.toFloat())
                    outputBuffer[f * channels + ch] = sample
                }
            }
        }
    }

    /**
     * Sized in frames of this converter's channel count; it grows but never shrinks, and growing
     * discards the old contents.
     */
    private fun ensureOutputCapacity(frameCount: Int) {
        val sampleCapacity = frameCount * channels
        if (outputBuffer.size < sampleCapacity) {
            outputBuffer = FloatArray(sampleCapacity)
        }
    }

    private fun runResampler(
        endOfStream: Boolean,
        inputSampleRate: Int,
        outputSampleRate: Int,
    ) {
        // Example: 22050 Hz to 44100 Hz gives ratio 2.0, so 1000 buffered frames need room for
        // 2000 output frames, which is 4000 floats in stereo.
        val ratio = outputSampleRate.toDouble() / inputSampleRate
        val expectedOutputFrames = ceil(bufferedFrames * ratio).toInt()
        if (outputBuffer.size < expectedOutputFrames * channels) {
            outputBuffer = FloatArray(expectedOutputFrames * channels)
        }
        srcData.inputData = pendingInput
        srcData.inputFrames = bufferedFrames.toLong()
        srcData.outputData = outputBuffer
        // Capacity is given in frames and may exceed the estimate when an earlier call left a
        // larger array.
        srcData.outputFrames = (outputBuffer.size / channels).toLong()
        srcData.srcRatio = ratio
        // Signalling end of input lets the converter flush the frames it is still holding.
        srcData.endOfInput = if (endOfStream) 1 else 0
        srcData.inputOffset = 0
        srcData.outputOffset = 0
        processData(srcState, srcData)

        // Keep the frames the converter did not consume for the next call
        val usedFrames = srcData.inputUsed.toInt()
        // Everything consumed, so nothing carries over.
        if (usedFrames >= bufferedFrames) {
            bufferedFrames = 0
        } else if (usedFrames > 0) {
            // Shifts the unconsumed tail to the front. Example: with 1000 frames buffered, 900
            // used and stereo, floats 1800..1999 move to 0..199 and 100 frames remain. When
            // nothing was used, the buffer stays as it is for the next call.
            pendingInput.copyInto(
                destination = pendingInput,
                destinationOffset = 0,
                startIndex = usedFrames * channels,
                endIndex = bufferedFrames * channels
            )
            bufferedFrames -= usedFrames
        }
        // outputGen frames were written from the start of outputBuffer, which is what frameCount
        // now reports.
        outputFrameCount = srcData.outputGen.toInt()
    }

    // Nearest-neighbour resampling: each output frame copies the matching source frame
    private fun resamplePcm16(
        bb: ByteBuffer,
        frameCount: Int,
        channelCount: Int,
        endOfInput: Boolean,
        inputSampleRate: Int,
        outputSampleRate: Int,
    ) {
        // Output frame count, multiplied before dividing: 441 frames from 44100 to 48000 Hz gives
        // 480. Integer division truncates, so a block too short for one output frame yields zero.
        val rate = outputSampleRate * frameCount / inputSampleRate
        ensureOutputCapacity(rate)
        outputFrameCount = rate
        if (rate > 0) {
            for (f in 0 until rate) {
                for (ch in 0 until channels) {
                    // Output frame f reads source frame f * frameCount / rate; with 441 in and 480
                    // out, f = 479 reads frame 440, so the index stays below frameCount.
                    val sample = (bb.getShort(((f * frameCount / rate) * channelCount + (ch % channelCount)) * 2) /
                            Short.MAX_VALUE.toFloat())
                    outputBuffer[f * channels + ch] = sample
                }
            }
        }
    }

    private fun resamplePcm24(
        bb: ByteBuffer,
        frameCount: Int,
        channelCount: Int,
        endOfInput: Boolean,
        inputSampleRate: Int,
        outputSampleRate: Int,
    ) {
        // Same frame count rule as the 16-bit variant.
        val rate = outputSampleRate * frameCount / inputSampleRate
        ensureOutputCapacity(rate)
        outputFrameCount = rate
        if (rate > 0) {
            for (f in 0 until rate) {
                for (ch in 0 until channels) {
                    // The nearest source frame is chosen as in resamplePcm16, then decoded as
                    // three little-endian bytes as in readPcm24.
                    val index = ((f * frameCount / rate) * channelCount + (ch % channelCount)) * 3
                    val sample = (bb.get(index).toInt() and 0xFF shl 0) or
                            (bb.get(index + 1).toInt() and 0xFF shl 8) or
                            (bb.get(index + 2).toInt() shl 16)
                    outputBuffer[f * channels + ch] = (sample / 8388607f)
                }
            }
        }
    }

    private fun resamplePcm8(
        bb: ByteBuffer,
        frameCount: Int,
        channelCount: Int,
        endOfInput: Boolean,
        inputSampleRate: Int,
        outputSampleRate: Int,
    ) {
        val rate = outputSampleRate * frameCount / inputSampleRate
        ensureOutputCapacity(rate)
        outputFrameCount = rate
        if (rate > 0) {
            for (f in 0 until rate) {
                for (ch in 0 until channels) {
                    // Read as a signed byte, then scaled by 127 as in readPcm8.
                    val byte = bb[((f * frameCount / rate) * channelCount + (ch % channelCount))].toInt()
                    val sample = byte / Byte.MAX_VALUE.toFloat()
                    outputBuffer[f * channels + ch] = sample
                }
            }
        }
    }

    /**
     * Decodes one block, appends it behind any frames still pending and runs the converter on all
     * of them.
     */
    fun processPcm16(
        bb: ByteBuffer,
        frameCount: Int,
        channelCount: Int,
        endOfInput: Boolean,
        inputSampleRate: Int,
        outputSampleRate: Int,
    ) {
        // pendingInput is grown before decoding, and the old frames are kept at its start by
        // copyInto.
        val neededSize = (bufferedFrames + frameCount) * channels
        if (pendingInput.size < neededSize) {
            pendingInput = pendingInput.copyInto(destination = FloatArray(neededSize))
        }

        // Decoding lands in outputBuffer, which serves only as scratch until runResampler
        // overwrites it.
        readPcm16(bb, frameCount, channelCount)
        outputBuffer.copyInto(
            destination = pendingInput,
            destinationOffset = bufferedFrames * channels,
            startIndex = 0,
            endIndex = frameCount * channels,
        )
        // Must be updated before runResampler, which sizes its request from bufferedFrames.
        bufferedFrames += frameCount
        runResampler(
            endOfInput,
            inputSampleRate,
            outputSampleRate
        )
    }

    /**
     * 24-bit counterpart of processPcm16, with the same buffering order.
     */
    fun processPcm24(
        bb: ByteBuffer,
        frameCount: Int,
        channelCount: Int,
        endOfInput: Boolean,
        inputSampleRate: Int,
        outputSampleRate: Int,
    ) {
        val neededSize = (bufferedFrames + frameCount) * channels
        if (pendingInput.size < neededSize) {
            pendingInput = pendingInput.copyInto(destination = FloatArray(neededSize))
        }

        readPcm24(bb, frameCount, channelCount)
        outputBuffer.copyInto(
            destination = pendingInput,
            destinationOffset = bufferedFrames * channels,
            startIndex = 0,
            endIndex = frameCount * channels,
        )
        bufferedFrames += frameCount
        runResampler(
            endOfInput,
            inputSampleRate,
            outputSampleRate
        )
    }

    /**
     * 8-bit counterpart of processPcm16, with the same buffering order.
     */
    fun processPcm8(
        bb: ByteBuffer,
        frameCount: Int,
        channelCount: Int,
        endOfInput: Boolean,
        inputSampleRate: Int,
        outputSampleRate: Int,
    ) {
        val neededSize = (bufferedFrames + frameCount) * channels
        if (pendingInput.size < neededSize) {
            pendingInput = pendingInput.copyInto(destination = FloatArray(neededSize))
        }

        readPcm8(bb, frameCount, channelCount)
        outputBuffer.copyInto(
            destination = pendingInput,
            destinationOffset = bufferedFrames * channels,
            startIndex = 0,
            endIndex = frameCount * channels,
        )
        bufferedFrames += frameCount
        runResampler(
            endOfInput,
            inputSampleRate,
            outputSampleRate
        )
    }

    /**
     * Clears the converter history and drops buffered input. The arrays keep their contents, but
     * frameCount reads 0 until the next process call.
     */
    fun reset() {
        resetState(srcState)
        outputFrameCount = 0
        bufferedFrames = 0
    }


}
