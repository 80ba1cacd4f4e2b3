/*
 * Holds a spline's ordered knots with closed and exclude flags.
 */
package com.prinovo.app.motion.scene

data class CubicBSpline(
    val knots: List<CBKnot>,
    val closed: Boolean,
    val exclude: Boolean = false,
) {
    companion object {
        /**
         * The empty spline counts as closed.
         */
        val EMPTY: CubicBSpline = CubicBSpline(emptyList(), closed = true, exclude = false)
    }
}
