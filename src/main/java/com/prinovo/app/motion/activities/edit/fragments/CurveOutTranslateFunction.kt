/*
 * Translates a handle vector by a fixed offset, so (0,0) with offset (2,5) gives (2,5).
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Vector2D

internal class CurveOutTranslateFunction(private val offset: Vector2D) : (Vector2D) -> Vector2D {
    override fun invoke(p1: Vector2D): Vector2D = Vector2D(p1.x + offset.x, p1.y + offset.y)
}
