/*
 * Multiplies its input by a fixed factor; for example, factor 2 maps 1.5 to 3.0.
 */
package com.prinovo.app.motion.activities

internal class ScaleFloatFunction(val factor: Float) : Function1<Float, Float> {
    override fun invoke(p1: Float): Float {
        return p1 * factor
    }
}
