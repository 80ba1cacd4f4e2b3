/*
 * Popup-item callback that passes the fragment and a ChoiceElementUpdater, built from the captured
 * section, parameter and choice, to EditFragmentHelper.updateElement.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.userparam.ChoiceInfo
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper

internal class ChoiceApplyAction(val fragment: EffectsFragment, val section: EffectSettingsAdapter, val parameter: UserParameter, val choice: ChoiceInfo):
    () -> Unit {
    override fun invoke() {
        EditFragmentHelper.updateElement(fragment, ChoiceElementUpdater(section, parameter, choice))
    }
}
