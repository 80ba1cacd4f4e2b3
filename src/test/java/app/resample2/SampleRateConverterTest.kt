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

    private fun pcm16(samples: List<Double>): ByteBuffer {
        val bb = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { bb.putShort((it * Short.MAX_VALUE).toInt().toShort()) }
        return bb
    }

    @Test
    fun sineAt44100BecomesTheSameSineAt48000() {
        val converter = SampleRateConverter(1, ConversionType.Sinc)
        val sine = List(44100) { 0.5 * sin(2 * PI * 1000.0 * it / 44100) }
        val out = ArrayList<Float>()
        fun feed(samples: List<Double>, end: Boolean) {
            converter.process(pcm16(samples), SampleFormat.PCM_SIGNED_16, samples.size, 1, end, 44100, 48000)
            for (i in 0 until converter.frameCount) out.add(converter.outputBufferArray[i])
        }
        for (start in 0 until 44100 step 4410) feed(sine.subList(start, start + 4410), false)
        // An empty end-of-stream call drains what the filter still holds
        feed(emptyList(), true)

        assertEquals(48000.0, out.size.toDouble(), 2.0)
        // The middle 0.8 s: 1600 zero crossings of a 1 kHz sine, RMS 0.5 / sqrt(2)
        val middle = out.subList(4800, 43200)
        val crossings = middle.zipWithNext().count { (a, b) -> (a < 0f) != (b < 0f) }
        assertEquals(1600.0, crossings.toDouble(), 2.0)
        val rms = sqrt(middle.sumOf { it.toDouble() * it } / middle.size)
        assertEquals(0.5 / sqrt(2.0), rms, 0.005)
    }

    @Test
    fun equalRatesCopyAMonoInputIntoEveryChannel() {
        val converter = SampleRateConverter(2, ConversionType.Sinc)
        converter.process(pcm16(listOf(0.5, -0.25)), SampleFormat.PCM_SIGNED_16, 2, 1, true, 48000, 48000)

        assertEquals(2, converter.frameCount)
        assertArrayEquals(floatArrayOf(0.5f, 0.5f, -0.25f, -0.25f), converter.outputBufferArray.copyOf(4), 1e-4f)
    }
}
