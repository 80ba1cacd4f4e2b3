/*
 * Translates a handle vector by a fixed offset, so (1,2) with offset (3,-1) gives (4,1).
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Vector2D

internal class CurveInTranslateFunction(private val offset: Vector2D) : (Vector2D) -> Vector2D {
    override fun invoke(p1: Vector2D): Vector2D = Vector2D(p1.x + offset.x, p1.y + offset.y)
}
