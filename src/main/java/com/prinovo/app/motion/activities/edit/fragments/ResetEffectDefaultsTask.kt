/*
 * Resets the effect at a position to its defaults as a single edit. It applies
 * ResetEffectDefaultsSceneAction to the selected element between beginEdit and endEdit.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.visualeffect.VisualEffect
import kotlin.Unit

internal class ResetEffectDefaultsTask(
    val fragment: EffectsFragment,
    val id: Long,
    val position: Int,
    val effect: VisualEffect
) : Function0<Unit> {
    override fun invoke() {
        fragment.beginEdit()
        fragment.updateSelectedElement(ResetEffectDefaultsSceneAction(id, position, effect))
        fragment.endEdit()
    }
}
