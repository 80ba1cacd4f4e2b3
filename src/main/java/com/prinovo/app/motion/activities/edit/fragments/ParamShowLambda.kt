/*
 * Starts a busy phase for one parameter: binds its panel, shows a progress animation and marks the
 * fragment busy.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.widget.TextView
import android.view.View
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import kotlin.jvm.internal.Ref
import dialogs.ProgressDialogs

internal class ParamShowLambda(private val progressRef: Ref.ObjectRef<ProgressDialogs.ActiveAnimation>, private val fragment: ParamEditFragment, private val parameter: UserParameter, private val editor: ParamEditFragment.ParamEditor?, private val nameView: TextView, private val itemView: View?, private val name: String?) : () -> Unit {
    override operator fun invoke() {
        ParamEditFragment.ParamEditor.ParamPanel.bindParam(this.fragment, this.parameter, this.editor, this.nameView, this.itemView, this.name)
        // The animation goes into the ObjectRef shared with ParamHideLambda, which stops it later;
        // if hide runs before this line, the ref is still empty and nothing is stopped.
        this.progressRef.element = EditFragmentHelper.showProgress(this.fragment)
        ParamEditFragment.setBusy(this.fragment, true)
    }
}
