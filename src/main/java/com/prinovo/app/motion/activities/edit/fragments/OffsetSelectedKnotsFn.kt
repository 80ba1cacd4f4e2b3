/*
 * Function object that moves only the knots whose list positions are in the selected set by a
 * fixed offset at one time, and returns every other knot unchanged.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCBKnot
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.copyWithComputedValueForTime

class OffsetSelectedKnotsFn(
    private val selectedIndices: Set<Int>,
    private val scene: Scene,
    private val element: SceneElement,
    private val time: Float,
    private val offset: Vector2D
) : (List<KeyableCBKnot>) -> List<KeyableCBKnot> {
    /**
     * The result keeps the input's length and order, and selected indices past the end of the list
     * match nothing.
     */
    override fun invoke(k: List<KeyableCBKnot>) = k.mapIndexed { index, knot ->
        if (index in selectedIndices) {
            // Only p is rebuilt; copy keeps the knot's other fields as they were.
            knot.copy(
                p = knot.p.copyWithComputedValueForTime(scene, element, time) { v -> Vector2D(v.x + offset.x, v.y + offset.y) }
            )
        } else {
            knot
        }
    }
}
