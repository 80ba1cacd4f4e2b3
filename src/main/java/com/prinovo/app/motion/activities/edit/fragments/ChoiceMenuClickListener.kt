/*
 * Opens a popup with one item for each choice of a selector parameter, labelled through the
 * effect's localized strings and anchored at the holder's item view; each item runs a
 * ChoiceApplyAction for its choice.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.widget.ActionPopup
import app.localization.getLocalizedName

internal class ChoiceMenuClickListener(val fragment: EffectsFragment, val parameter: UserParameter, val section: EffectSettingsAdapter, val holder: EffectSettingViewHolder):
    View.OnClickListener
{
    override fun onClick(v: View) {
        // Shows nothing when the fragment has no activity.
        val activity = fragment.activity ?: return
        val popupMenu = ActionPopup(activity)
        // Requires a UserParameter.Selector; any other subtype makes this cast throw
        // ClassCastException.
        for (choice in (parameter as UserParameter.Selector).choices) {
            popupMenu.addItem(
                    getLocalizedName(
                        section.effect.localizedStrings,
                        holder.itemView.context,
                        choice.label
                    ),
                    onClick = ChoiceApplyAction(fragment, section, parameter, choice))
        }
        popupMenu.show(holder.itemView)
    }
}
