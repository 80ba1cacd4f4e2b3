package com.prinovo.app.motion.activities

import androidx.appcompat.app.AlertDialog
import com.prinovo.motioz.R
import app.net.logErrorLazy
/**
 * Logs the failure and shows an error dialog if media player creation fails.
 */
class PlayerErrorHandler(
    private val activity: EditActivity
) {

    fun onPlayerCreateFailed(e: MediaPlayerCreateFailed) {
        logErrorLazy(activity, PlayerErrorMessage)

        // Hides the progress shown while the player loaded, then builds the dialog with
        // R.string.media_not_support.
        activity.dismissProgress()

        AlertDialog.Builder(activity)
            .setMessage(R.string.media_not_support)
            .setNegativeButton("OK", DismissDialogListener)
            .show()
    }
}
