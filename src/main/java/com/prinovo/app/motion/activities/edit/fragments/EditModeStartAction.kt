/*
 * Starts editing an effect parameter and enters adjust mode. It opens the editor through
 * EffectSettingViewHolder.startEditing, shows a progress animation, turns off the fragment's
 * notifications and sets the scene holder's edit mode. The animation goes into a shared Ref, so an
 * EditModeEndRunnable holding the same reference can stop it later.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.motioz.R
import dialogs.ProgressDialogs
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import kotlin.jvm.internal.Ref

internal class EditModeStartAction(
        val animation: Ref.ObjectRef<ProgressDialogs.ActiveAnimation?>,
        val fragment: EffectsFragment,
        val parameter: UserParameter,
        val section: EffectSettingsAdapter,
        val valueView: TextView,
        val itemView: View,
        val holder: EffectSettingViewHolder,
        val text: String
    ): () -> Unit {

    override fun invoke() {
        EffectSettingViewHolder.startEditing(fragment, parameter, section, valueView, itemView, holder, text)
        // Replaces any animation the reference held before.
        animation.element = EditFragmentHelper.showEditProgress(fragment)
        fragment.isNotifyDisabled = true
        EditFragmentHelper.getSceneHolder(fragment)?.editMode = R.id.editmode_adjust_effectparam
    }
}
