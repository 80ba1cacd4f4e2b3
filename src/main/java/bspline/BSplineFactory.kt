/*
 * Builds a cubic B-spline from four knots at a rectangle's corners, in the order top-left,
 * top-right, bottom-right, bottom-left.
 */
package bspline

import com.prinovo.app.motion.scene.CBKnot
import com.prinovo.app.motion.scene.CubicBSpline
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.cubicBSplineFromPoints

fun fromRectangle(left: Float, top: Float, right: Float, bottom: Float): CubicBSpline {
    return cubicBSplineFromPoints(arrayOf(
        CBKnot(Vector2D(left, top)),
        CBKnot(Vector2D(right, top)),
        CBKnot(Vector2D(right, bottom)),
        CBKnot(Vector2D(left, bottom))
    ))
}
