package com.prinovo.app.motion.activities

import android.content.Intent
import com.prinovo.app.motion.activities.audiobrowser.AudioBrowserActivity4_0

/**
 * Launches the audio browser screen.
 *
 * Starts [AudioBrowserActivity4_0] with a result request.
 */
class AudioBrowserLauncher(
    private val activity: EditActivity
) {

    fun launch() {
        // Request code 8 is what onActivityResult receives; it must stay distinct from the media
        // browser's 11.
        activity.startActivityForResult(
            Intent(activity, AudioBrowserActivity4_0::class.java),
            8 // audio browser request code
        )
    }
}
