/*
 * Function object that shifts a keyable 2D vector by a fixed offset at one time and returns the
 * copy built by copyWithComputedValueForTime for the given scene and element.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableVector2D
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.copyWithComputedValueForTime

class OffsetKeyableVectorFn(
    private val scene: Scene,
    private val element: SceneElement,
    private val time: Float,
    private val offset: Vector2D
) : (KeyableVector2D) -> KeyableVector2D {
    /**
     * For example, a value of (3, 4) with an offset of (1, -2) becomes (4, 2).
     */
    override fun invoke(v: KeyableVector2D) = v.copyWithComputedValueForTime(scene, element, time) { Vector2D(it.x + offset.x, it.y + offset.y) }
}
