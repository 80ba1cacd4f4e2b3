/*
 * Builds a vector pointing opposite offset with length amount, ignoring the input p1; offset (0,2)
 * with amount 1 gives (0,-1).
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.length

internal class CurveOutScaleToLengthFunction(private val offset: Vector2D, private val amount: Float) :
    (Vector2D) -> Vector2D {
    override fun invoke(p1: Vector2D): Vector2D {
        val length = offset.length
        val normalized = Vector2D(offset.x / length, offset.y / length)
        val scaledDown = Vector2D(normalized.x * -amount, normalized.y * -amount)
        return scaledDown
    }
}
