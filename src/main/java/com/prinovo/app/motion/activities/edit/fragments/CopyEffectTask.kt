/*
 * Puts the selected element's effect at the given position, as a one-item list, on the copy
 * clipboard kept by SceneEditCommitter. If no element is selected, nothing is copied.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.visualEffectAtPosition
import app.motion.ui.SceneEditCommitter
import kotlin.Unit

internal class CopyEffectTask(val fragment: EffectsFragment, val position: Int) : Function0<Unit> {
    override fun invoke() {
        fragment.selectedElement()?.also { el ->
            SceneEditCommitter.copyEffects(listOf(el.visualEffectAtPosition(position)))
        }
    }

}
