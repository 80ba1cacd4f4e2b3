/*
 * Adapts the activity's setSliderValue to an Int function value, forwarding each value unchanged.
 */
package com.prinovo.app.motion.activities

@Suppress("OVERRIDE_BY_INLINE")
internal class SliderValueListener(val activity: EditActivity): Function1<Int, Unit> {
    override inline fun invoke(p1: Int) = activity.setSliderValue(p1)
}
