/*
 * Checks three audio graph nodes, each fed by stub connections that fill the six-float buffer.
 * Mixer adds its inputs, GainNode scales by a gain chosen from the buffer's start time, and
 * LevelMeter passes audio through unchanged while keeping peaks.
 */
package app.audio2

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MixerTest {

    private val graph = MediaDecoders(48000, 2, 3)

    /**
     * Stub input that writes the same value into every slot.
     */
    private fun constant(value: Float) = object : MediaDecoders.AudioConnection {
        override fun process(dst: FloatArray, time: Double, graph: MediaDecoders) = dst.fill(value)
    }

    @Test
    fun mixerSumsItsInputsWithoutClamping() {
        val dst = FloatArray(6)
        // 0.75 + 0.5 - 0.125 = 1.125, above 1, so a clamped mix would fail this.
        Mixer(constant(0.75f), constant(0.5f), constant(-0.125f)).process(dst, 0.0, graph)
        assertArrayEquals(FloatArray(6) { 1.125f }, dst, 1e-6f)
    }

    @Test
    fun gainNodeScalesByTheGainAtTheBufferStart() {
        val dst = FloatArray(6)
        // At time 0.5 the gain function gives 0.5, so (0.75 + 0.5) * 0.5 = 0.625.
        GainNode(Mixer(constant(0.75f), constant(0.5f))) { time -> if (time < 1.0) 0.5f else 2f }
            .process(dst, 0.5, graph)
        assertArrayEquals(FloatArray(6) { 0.625f }, dst, 1e-6f)
    }

    @Test
    fun levelMeterReportsThePeakOfWhatPassesThrough() {
        val buffer = floatArrayOf(0.1f, -0.8f, 0.3f, 0.2f, -0.1f, 0.5f)
        val source = object : MediaDecoders.AudioConnection {
            override fun process(dst: FloatArray, time: Double, graph: MediaDecoders) { buffer.copyInto(dst) }
        }
        val meter = LevelMeter(source, 30.0)
        val dst = FloatArray(6)
        meter.process(dst, 1.0, graph)

        assertArrayEquals(buffer, dst, 0f)
        // Kept per frame of the meter's rate (1 s at 30 gives 30) and overall until read
        assertEquals(0.8f, meter.peakFor(30), 0f)
        assertEquals(0.8f, meter.readPeak(), 1e-6f)
        // The second read returns 0, so reading the overall peak resets it.
        assertEquals(0f, meter.readPeak(), 0f)
    }
}
