/*
 * Bundles spline knots with a closed flag and an exclude flag; EMPTY is closed and has no knots.
 */
package com.prinovo.app.motion.scene

data class KeyableCubicBSpline(
	val knots: List<KeyableCBKnot>,
	val closed: Boolean,
	val exclude: Boolean = false
) {
	companion object {
		val EMPTY = KeyableCubicBSpline(listOf(), true)
	}
}
