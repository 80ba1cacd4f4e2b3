/*
 * Scene-update function that takes a scene and an element and returns an updated element. It first
 * sets the locallyApplied flag on the effect reached through the section's effect lens. It then
 * writes the stored vector at the fragment's keyframe time, through the given accessor and
 * ResetKeyableValueLambda.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.activities.edit.fragments.EditFragment.ParameterSection as UserParameterSection
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.app.motion.lens.Lens as PropertyAccessor
import com.prinovo.app.motion.lens.PropertyLens

internal class ResetValueInSceneLambda(
    private val section: UserParameterSection,
    val accessor: PropertyAccessor<SceneElement, Keyable<Vector3D>>,
    private val fragment: EditFragment,
    private val value: Vector3D
): (Scene, SceneElement) -> SceneElement {
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        // Mark the effect as locally applied before writing the new keyframe value
        val currentEffectRef = PropertyLens(SceneElement::class, ResetLocallyAppliedGetter.returnType, section.effectLens, ResetLocallyAppliedGetter).set(el, true)

        // The update runs on the flagged element rather than on el, so the returned element
        // carries both changes; ResetKeyableValueLambda still receives the original el.
        return accessor.update(currentEffectRef, ResetKeyableValueLambda(scene, el, fragment, value))
    }
}
