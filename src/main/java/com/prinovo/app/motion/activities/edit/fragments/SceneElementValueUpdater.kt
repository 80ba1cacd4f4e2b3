/*
 * An element transform for applyChange. It sets locallyApplied to true on the section's effect,
 * then replaces the keyable 2D vector reached by vectorProperty with a copy that holds newValue at
 * the keyframe time.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.lens.Lens as PropertyAccessor
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2

internal class SceneElementValueUpdater(
    val section: EditFragment.ParameterSection,
    val vectorProperty: PropertyAccessor<SceneElement, Keyable<Vector2D>>,
    val fragment: EditFragment,
    val newValue: Vector2D
) : (Scene, SceneElement) -> SceneElement {

    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        val lens = section.effectLens
        // Mark the effect as locally applied before writing the new value
        val applied = PropertyAccessor2(SceneElement::class, LocallyAppliedProperty.returnType, lens, LocallyAppliedProperty).set(el, true) as SceneElement
        // The update starts from the flagged element, while the copier receives the original el
        // for its keyframe lookup.
        return vectorProperty.update(applied, KeyableValueCopier(scene, el, fragment, newValue))
    }
}
