package com.prinovo.app.motion.scene

/**
 * Represents a color in the Hue-Saturation-Value (HSV) color space.
 *
 * @param h The hue component.
 * @param s The saturation component.
 * @param v The value (or brightness) component.
 * @param a The alpha component, defaulting to 1.0 (opaque).
 */
data class SolidColorHSV(
    val h: Float,
    val s: Float,
    val v: Float,
    val a: Float = 1.0f
) {
    /**
     * Hue is in degrees (orange 30, blue 240); s, v and a run from 0 to 1.
     */
    companion object {
        /**
         * Black and white have zero saturation, so their hue of 0 has no effect.
         */
        val BLACK   = SolidColorHSV(h = 0f,   s = 0f, v = 0f, a = 1f)
        val WHITE   = SolidColorHSV(h = 0f,   s = 0f, v = 1f, a = 1f)
        val RED     = SolidColorHSV(h = 0f,   s = 1f, v = 1f, a = 1f)
        val ORANGE  = SolidColorHSV(h = 30f,  s = 1f, v = 1f, a = 1f)
        val YELLOW  = SolidColorHSV(h = 60f,  s = 1f, v = 1f, a = 1f)
        val GREEN   = SolidColorHSV(h = 120f, s = 1f, v = 1f, a = 1f)
        val CYAN    = SolidColorHSV(h = 180f, s = 1f, v = 1f, a = 1f)
        val BLUE    = SolidColorHSV(h = 240f, s = 1f, v = 1f, a = 1f)
        val PURPLE  = SolidColorHSV(h = 270f, s = 1f, v = 1f, a = 1f)
        val MAGENTA = SolidColorHSV(h = 300f, s = 1f, v = 1f, a = 1f)
    }
}
