/*
 * Confirm handler that closes the dialog, shows a progress dialog, updates the linked projects and
 * then posts a preview reset and refresh to the preview handler.
 */
package com.prinovo.app.motion.activities

import android.content.DialogInterface
import com.prinovo.motioz.R

internal class UpdateLinkedProjectsClickListener(private val activity: EditActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        showProgressDialog(activity, R.string.updating_linked_projects)
        updateLinkedProjects(activity)
        previewHandler(activity).post(RefreshAfterUpdateRunnable(activity))
    }
}
