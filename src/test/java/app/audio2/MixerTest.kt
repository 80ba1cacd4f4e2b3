package app.audio2

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class MixerTest {

    private val graph = MediaDecoders(48000, 2, 3)

    private fun constant(value: Float) = object : MediaDecoders.AudioConnection {
        override fun process(dst: FloatArray, time: Double, graph: MediaDecoders) = dst.fill(value)
    }

    @Test
    fun mixerSumsItsInputsWithoutClamping() {
        val dst = FloatArray(6)
        Mixer(constant(0.75f), constant(0.5f), constant(-0.125f)).process(dst, 0.0, graph)
        assertArrayEquals(FloatArray(6) { 1.125f }, dst, 1e-6f)
    }

    @Test
    fun gainNodeScalesByTheGainAtTheBufferStart() {
        val dst = FloatArray(6)
        GainNode(Mixer(constant(0.75f), constant(0.5f))) { time -> if (time < 1.0) 0.5f else 2f }
            .process(dst, 0.5, graph)
        assertArrayEquals(FloatArray(6) { 0.625f }, dst, 1e-6f)
    }
}
