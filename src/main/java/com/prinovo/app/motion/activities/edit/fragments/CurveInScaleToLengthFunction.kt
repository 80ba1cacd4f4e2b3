/*
 * Builds a vector pointing opposite offset with length amount, ignoring the input p1; offset (3,4)
 * with amount 5 gives (-3,-4).
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.length

internal class CurveInScaleToLengthFunction(private val offset: Vector2D, private val amount: Float) :
    (Vector2D) -> Vector2D {
    override fun invoke(p1: Vector2D): Vector2D {
        val length = offset.length
        val normalized = Vector2D(offset.x / length, offset.y / length)
        val scaledDown = Vector2D(normalized.x * -amount, normalized.y * -amount)
        return scaledDown
    }
}
