/*
 * Pastes parameters into the effect at a position as a single edit. It applies
 * PasteEffectSettingsSceneAction to the selected element between beginEdit and endEdit.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import kotlin.Unit

internal class PasteEffectSettingsTask(
    val fragment: EffectsFragment,
    val position: Int,
    val ref: KeyableVisualEffectRef
) : Function0<Unit> {
    override fun invoke() {
        fragment.beginEdit()
        fragment.updateSelectedElement(PasteEffectSettingsSceneAction(position, ref))
        fragment.endEdit()
    }
}
