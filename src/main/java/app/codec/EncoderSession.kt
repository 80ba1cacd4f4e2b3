/*
 * run adds one encoder at the start of each segment; on every tick it offers each running encoder
 * one frame, then drains all its finished output into TestFrames of layer, presentation time and
 * arrival time. startEncoder builds every encoder from the shared config, and the finally block
 * stops and releases each encoder that started, even when a codec call throws.
 */
package app.codec

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.prinovo.deviceinfo.codectest.CodecTestType
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

/**
 * Runs an encoder test: feeds gray frames as fast as the encoders take them and records when each
 * encoded frame comes out. An encoder that can't be made or started ends the test early.
 */
class EncoderSession(private val config: EncoderConfig, context: Context) {

    fun run(onProgress: (Int, Int) -> Unit): CodecTestResult {
        // Nanoseconds per frame: 30 fps gives 33,333,333 ns.
        val frameNs = 1_000_000_000L / config.frameRate
        // At 1000 ms and 30 fps a segment is 30 ticks; max keeps it at least 1, so the modulo
        // below never divides by zero.
        val ticksPerSegment = max(1, config.segmentDurationMs * config.frameRate / 1000)
        // layerCount 3 gives 4 segments, 120 ticks at 30 fps.
        val totalTicks = ticksPerSegment * (config.layerCount + 1)
        // A 4:2:0 frame takes 12 bits per pixel: 1280 x 720 gives 1,382,400 bytes.
        val gray = ByteArray(config.width * config.height * 3 / 2) { 0x80.toByte() }
        val encoders = ArrayList<MediaCodec>()
        val frames = ArrayList<TestFrame>()
        val info = MediaCodec.BufferInfo()
        try {
            for (tick in 0 until totalTicks) {
                if (tick % ticksPerSegment == 0) {
                    // A failed start breaks out of the tick loop, so the result counts fewer
                    // encoders than planned.
                    encoders += startEncoder() ?: break
                }
                val ptsUs = tick * frameNs / 1000
                for ((layer, encoder) in encoders.withIndex()) {
                    // Waits at most one frame period; when no buffer frees up, this encoder gets
                    // no frame on this tick.
                    val index = encoder.dequeueInputBuffer(frameNs / 1000)
                    if (index >= 0) {
                        val input = encoder.getInputBuffer(index)!!
                        val size = min(gray.size, input.capacity())
                        input.clear()
                        input.put(gray, 0, size)
                        encoder.queueInputBuffer(index, 0, size, ptsUs, 0)
                    }
                    // Drains without waiting; negative codes other than INFO_TRY_AGAIN_LATER, such
                    // as a format change, just loop again.
                    while (true) {
                        val output = encoder.dequeueOutputBuffer(info, 0)
                        if (output == MediaCodec.INFO_TRY_AGAIN_LATER) break
                        if (output >= 0) {
                            frames += TestFrame(layer, info.presentationTimeUs * 1000, System.nanoTime())
                            encoder.releaseOutputBuffer(output, false)
                        }
                    }
                }
                onProgress(tick + 1, totalTicks)
            }
        } finally {
            encoders.forEach {
                it.stop()
                it.release()
            }
        }
        return CodecTestResult(CodecTestType.ENCODE, frames, config, 0, encoders.size)
    }

    private fun startEncoder(): MediaCodec? {
        val format = MediaFormat.createVideoFormat(config.mime, config.width, config.height).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate)
            setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate)
            setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            // The interval is in seconds: a spacing of 60 frames at 30 fps gives 2, and it never
            // drops below 1.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, max(1, config.keyframeSpacing / config.frameRate))
        }
        val encoder = try {
            MediaCodec.createEncoderByType(config.mime)
        } catch (e: IOException) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        }
        return try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            encoder
        } catch (e: IllegalStateException) {
            encoder.release()
            null
        } catch (e: IllegalArgumentException) {
            encoder.release()
            null
        }
    }
}
