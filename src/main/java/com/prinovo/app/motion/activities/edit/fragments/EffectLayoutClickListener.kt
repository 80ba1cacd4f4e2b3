/*
 * Closes the effect panel when clicked, using the view stored at construction. The view handed to
 * onClick is not used, since this.v is passed instead.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.graphics.Rect
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

internal class EffectLayoutClickListener(val layout: ConstraintLayout, val rect: Rect, val rect1: Rect, val v: View, val effectsFragment: EffectsFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        EffectsFragment.animatePanelCloseStatic(layout, rect, rect1, this.v, effectsFragment)
    }
}
