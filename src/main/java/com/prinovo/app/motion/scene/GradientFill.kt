/*
 * Immutable gradient description pairing a GradientType with two SolidColor stops and two Vector2D
 * locations, plus three preset defaults.
 */
package com.prinovo.app.motion.scene

data class GradientFill(
    val type: GradientType,
    val startColor: SolidColor,
    val endColor: SolidColor,
    val startLocation: Vector2D,
    val endLocation: Vector2D
) {
    companion object {
        /**
         * The linear preset runs from black to white, from Vector2D.ZERO to Vector2D.ONE.
         */
        val DEFAULT = GradientFill(
            type = GradientType.LINEAR,
            startColor = SolidColor.BLACK,
            endColor = SolidColor.WHITE,
            startLocation = Vector2D.ZERO,
            endLocation = Vector2D.ONE
        )
        /**
         * The sweep preset starts at (0.5, 0.5) rather than ZERO and still ends at ONE.
         */
        val DEFAULT_SWEEP = GradientFill(
            type = GradientType.SWEEP,
            startColor = SolidColor.BLACK,
            endColor = SolidColor.WHITE,
            startLocation = Vector2D(0.5f, 0.5f),
            endLocation = Vector2D.ONE
        )
        /**
         * Identical to DEFAULT_SWEEP except for its RADIAL type.
         */
        val DEFAULT_RADIAL = GradientFill(
            type = GradientType.RADIAL,
            startColor = SolidColor.BLACK,
            endColor = SolidColor.WHITE,
            startLocation = Vector2D(0.5f, 0.5f),
            endLocation = Vector2D.ONE
        )
    }
}
