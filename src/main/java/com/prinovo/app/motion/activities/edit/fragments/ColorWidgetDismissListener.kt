/*
 * When the color popup is dismissed, this clears the colorWidget field on the ColorView in the
 * holder's row, so the row no longer refers to the closed widget.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.widget.PopupWindow
import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.app.motion.activities.edit.fragments.EffectsFragment.EffectSettingsAdapter.EffectSettingViewHolder

class ColorWidgetDismissListener(private val holder: EffectSettingViewHolder) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        holder.containerView.findViewById<ColorView>(com.prinovo.motioz.R.id.colorView)
            .colorWidget = null
    }

}
