package com.prinovo.app.motion.activities

import android.content.Intent
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper

/**
 * Launches the media browser activity.
 *
 * Reads the current scene settings and passes the frame rate
 * (projectFPS) to [MediaBrowserActivity] via an intent.
 */
class MediaBrowserLauncher(
    private val activity: EditActivity
) {

    fun launch() {
        // framesPerHundredSeconds divided by 100 gives frames per second, e.g. 3000 gives 30; with
        // no scene or value, 30 is sent.
        activity.startActivityForResult(
            Intent(activity, MediaBrowserActivity::class.java).putExtra(
                "projectFPS", (
                        EditFragmentHelper.getScene(activity)?.framesPerHundredSeconds?.div(
                            100
                        ) ?: 30
                        )
            ),
            11 // media browser request code
        )
    }
}
