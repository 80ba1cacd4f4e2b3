/*
 * Checks KeyableFloat interpolation between two keyframes: value 2 at time 0.2 and value 6 at time
 * 0.6. The second keyframe's easing shapes the segment that ends at it.
 */
package com.prinovo.app.motion.scene

import com.prinovo.app.motion.easing.Easing
import com.prinovo.app.motion.easing.LinearEasing
import com.prinovo.app.motion.easing.StepEasing
import org.junit.Assert.assertEquals
import org.junit.Test

class KeyableTest {
    private fun ramp(easing: Easing) = KeyableFloat(true, listOf(Keyframe(2f, 0.2f), Keyframe(6f, 0.6f, easing)), emptyList())

    @Test
    fun linearHalfwayIsTheMean() {
        // Time 0.4 is halfway: (0.4 − 0.2) / 0.4 = 0.5, and 2 + 0.5 × 4 = 4.
        assertEquals(4f, ramp(LinearEasing).valueAtTime(0.4f), 1e-5f)
    }

    @Test
    fun stepHoldsTheFirstValueUntilTheNextKeyframe() {
        assertEquals(2f, ramp(StepEasing).valueAtTime(0.59f), 0f)
        assertEquals(6f, ramp(StepEasing).valueAtTime(0.6f), 0f)
    }

    @Test
    fun valuesOutsideTheKeyframesHoldTheEnds() {
        assertEquals(2f, ramp(LinearEasing).valueAtTime(0f), 0f)
        assertEquals(6f, ramp(LinearEasing).valueAtTime(1f), 0f)
    }
}
