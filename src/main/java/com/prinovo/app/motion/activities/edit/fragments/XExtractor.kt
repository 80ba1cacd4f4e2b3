/*
 * Returns a Vector2D's x component, for use as a getter function.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Vector2D

internal object XExtractor: (Vector2D) -> Float {
    override fun invoke(p1: Vector2D) = p1.x
}
