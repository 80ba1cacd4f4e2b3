/*
 * Feeds PCM buffers through SampleRateConverter and checks its float output. A 44.1 kHz sine
 * resampled to 48 kHz keeps its frequency and level under each conversion type. 16-bit and 24-bit
 * input decode to the same floats, and a mono input at equal rates is copied into every output
 * channel. The tests read each call's result from the first frameCount frames of
 * outputBufferArray, copying them out before the next call.
 */
package app.resample2

import media.codec.SampleFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

class SampleRateConverterTest {

    /**
     * Scales each sample by Short.MAX_VALUE and truncates toward zero; the buffer is returned
     * unflipped, with its position at the end.
     */
    private fun pcm16(samples: List<Double>): ByteBuffer {
        val bb = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { bb.putShort((it * Short.MAX_VALUE).toInt().toShort()) }
        return bb
    }

    @Test
    fun sineAt44100BecomesTheSameSineAt48000() {
        for (type in listOf(ConversionType.ZeroOrderHold, ConversionType.Linear, ConversionType.Sinc)) sineAt48000(type)
    }

    private fun sineAt48000(type: ConversionType) {
        val converter = SampleRateConverter(1, type)
        // One second at 44100 Hz: 1000 full cycles of amplitude 0.5.
        val sine = List(44100) { 0.5 * sin(2 * PI * 1000.0 * it / 44100) }
        val out = ArrayList<Float>()
        fun feed(samples: List<Double>, end: Boolean) {
            converter.process(pcm16(samples), SampleFormat.PCM_SIGNED_16, samples.size, 1, end, 44100, 48000)
            for (i in 0 until converter.frameCount) out.add(converter.outputBufferArray[i])
        }
        // Ten blocks of 4410 samples, 0.1 s each, all with end left false.
        for (start in 0 until 44100 step 4410) feed(sine.subList(start, start + 4410), false)
        // An empty end-of-stream call drains what the filter still holds
        feed(emptyList(), true)

        assertEquals("$type", 48000.0, out.size.toDouble(), 2.0)
        // The middle 0.8 s: 1600 zero crossings of a 1 kHz sine, RMS 0.5 / sqrt(2)
        val middle = out.subList(4800, 43200)
        val crossings = middle.zipWithNext().count { (a, b) -> (a < 0f) != (b < 0f) }
        assertEquals("$type", 1600.0, crossings.toDouble(), 2.0)
        val rms = sqrt(middle.sumOf { it.toDouble() * it } / middle.size)
        assertEquals("$type", 0.5 / sqrt(2.0), rms, 0.005)
    }

    @Test
    fun pcm16AndPcm24ReadAsTheSameFloats() {
        val samples = listOf(0.5, -0.25, 0.999, -1.0, 0.0)
        val pcm24 = ByteBuffer.allocate(samples.size * 3).order(ByteOrder.LITTLE_ENDIAN)
        // Full scale for signed 24-bit is 8388607; each value goes out as three little-endian
        // bytes, low byte first.
        samples.forEach { val v = (it * 8388607).toInt(); pcm24.put(v.toByte()).put((v shr 8).toByte()).put((v shr 16).toByte()) }
        val read = listOf(pcm16(samples) to SampleFormat.PCM_SIGNED_16, pcm24 to SampleFormat.PCM_SIGNED_24).map { (bb, format) ->
            val converter = SampleRateConverter(1, ConversionType.Linear)
            converter.process(bb, format, samples.size, 1, true, 48000, 48000)
            converter.outputBufferArray.copyOf(samples.size)
        }
        // The two decodings agree within one 16-bit step.
        assertArrayEquals(read[0], read[1], 1f / Short.MAX_VALUE)
        assertArrayEquals(samples.map { it.toFloat() }.toFloatArray(), read[1], 1e-6f)
    }

    @Test
    fun equalRatesCopyAMonoInputIntoEveryChannel() {
        val converter = SampleRateConverter(2, ConversionType.Sinc)
        // Two mono frames in; with two output channels each frame is duplicated, interleaved as
        // left, right, left, right.
        converter.process(pcm16(listOf(0.5, -0.25)), SampleFormat.PCM_SIGNED_16, 2, 1, true, 48000, 48000)

        assertEquals(2, converter.frameCount)
        assertArrayEquals(floatArrayOf(0.5f, 0.5f, -0.25f, -0.25f), converter.outputBufferArray.copyOf(4), 1e-4f)
    }
}
