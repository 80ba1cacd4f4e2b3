/*
 * Click listener that opens a parameter's editor by passing its captured fields to
 * EffectSettingViewHolder.startEditing. Unlike EditModeStartAction, it shows no progress animation
 * and leaves notifications and edit mode as they are.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.scene.userparam.UserParameter

internal class EffectParamClickListener(val fragment: EffectsFragment, val parameter: UserParameter, val section: EffectSettingsAdapter, val valueView: TextView, val itemView: View, val holder: EffectSettingViewHolder, val text: String) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        EffectSettingViewHolder.startEditing(fragment, parameter, section, valueView, itemView, holder, text)
    }
}
