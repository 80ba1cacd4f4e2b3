package com.prinovo.app.motion.scene

/**
 * A knot is a point with optional in and out tangent handles, and both default to none.
 */
data class KeyableCBKnot(
    val p: KeyableVector2D, // control point
    val curveIn: OptionalKeyableVector2D = OptionalKeyableVector2D.NONE, // lhs tangent handle
    val curveOut: OptionalKeyableVector2D = OptionalKeyableVector2D.NONE, // rhs tangent handle
)
