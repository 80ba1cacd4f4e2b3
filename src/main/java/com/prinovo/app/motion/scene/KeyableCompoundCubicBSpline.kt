/*
 * Groups contour splines into one compound shape; EMPTY holds one empty contour.
 */
package com.prinovo.app.motion.scene

data class KeyableCompoundCubicBSpline(
    val contours: List<KeyableCubicBSpline>
){
    companion object {
        val EMPTY = KeyableCompoundCubicBSpline(listOf(KeyableCubicBSpline.EMPTY))
    }
}
