/*
 * Builds a one-step lens from a caller-supplied knot lens to that knot's curveOut and writes NONE
 * through it.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCBKnot
import com.prinovo.app.motion.scene.OptionalKeyableVector2D
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.lens.Lens as PropertyAccessor
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2

/** Disconnect just the trailing handle (sets `curveOut` to NONE). */
internal class ClearCurveOutAction(private val knotLens: PropertyAccessor<SceneElement, KeyableCBKnot>):
    Function2<Scene, SceneElement, SceneElement> {
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        val curveOut = KeyableCBKnot::curveOut
        // The in-handle and the knot point are not touched, so only the segment leaving this knot
        // loses its handle.
        return PropertyAccessor2(SceneElement::class, curveOut.returnType, knotLens, curveOut)
            .set(el, OptionalKeyableVector2D.NONE)
    }

}
