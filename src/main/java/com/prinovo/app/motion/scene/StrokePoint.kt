package com.prinovo.app.motion.scene

/**
 * Represents a single point in a freehand [Stroke].
 *
 * @param location The [Vector2D] position of the point.
 * @param pressure The pressure applied at this point.
 */
data class StrokePoint(
    val location: Vector2D,
    val pressure: Float
)
