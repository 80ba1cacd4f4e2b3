/*
 * Disconnects the handles on both sides of a joint by writing NONE through two caller-supplied
 * knot lenses in turn.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCBKnot
import com.prinovo.app.motion.scene.OptionalKeyableVector2D
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.lens.Lens as PropertyAccessor
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2

/**
 * Disconnects handles: sets `curveOut` of the knot behind [outKnotLens] to NONE,
 * then `curveIn` of the knot behind [inKnotLens] to NONE.
 */
internal class ClearCurveInOutAction(private val outKnotLens: PropertyAccessor<SceneElement, KeyableCBKnot>,
private val inKnotLens: PropertyAccessor<SceneElement, KeyableCBKnot>
):
    Function2<Scene, SceneElement, SceneElement> {
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        val curveOut = KeyableCBKnot::curveOut
        val none = OptionalKeyableVector2D.NONE
        // The out-handle is cleared first and produces an intermediate element.
        val element = PropertyAccessor2(SceneElement::class, curveOut.returnType, outKnotLens, curveOut)
            .set(el, none)
        val curveIn = KeyableCBKnot::curveIn
        // The in-handle is cleared on that intermediate element rather than on el, so both changes
        // survive. If both lenses reach the same knot, that knot loses both handles.
        return PropertyAccessor2(SceneElement::class, curveIn.returnType, inKnotLens, curveIn)
            .set(element, none)
    }

}
