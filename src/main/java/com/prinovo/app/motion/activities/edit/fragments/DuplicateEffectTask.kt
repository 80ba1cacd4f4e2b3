/*
 * Duplicates the effect at a position as a single edit. It applies DuplicateEffectSceneAction to
 * the selected element and closes the effect panel with the stored layout, rects and view, all
 * inside beginEdit and endEdit.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.graphics.Rect
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.Unit

internal class DuplicateEffectTask(
    val fragment: EffectsFragment,
    val position: Int,
    val layout: ConstraintLayout,
    val rect: Rect,
    val rect1: Rect,
    val v: View
) :
    Function0<Unit> {
    override fun invoke() {
        fragment.beginEdit()
        fragment.updateSelectedElement(DuplicateEffectSceneAction(position))
        EffectsFragment.animatePanelCloseStatic(
            layout,
            rect,
            rect1,
            v,
            fragment
        )
        fragment.endEdit()
    }
}
