/*
 * Builds a knot from a point's first two floats and ignores any later ones.
 */
package com.prinovo.app.motion.scene

internal val PointToKnot = { p: List<Float> ->
    CBKnot(Vector2D(p[0], p[1]))
}
