/*
 * A function object that subtracts a fixed offset from a point, so (5, 5) with offset (2, 3) gives
 * (3, 2).
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Vector2D

internal class SubtractOffsetFromCurveLambda(
    private val offset: Vector2D
) : Function1<Vector2D, Vector2D> {
    override fun invoke(point: Vector2D): Vector2D = Vector2D(point.x - offset.x, point.y - offset.y)
}
