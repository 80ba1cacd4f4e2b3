package com.prinovo.app.motion.activities

import android.media.MediaPlayer
import media.MediaSummary

/**
 * Handles the media player once it's ready.
 *
 * Only starts playback if the preview Uri matches the media.
 */
class PlayerReadyHandler(
    private val activity: EditActivity,
    private val media: MediaSummary
) {

    fun onPlayerReady(newPlayer: MediaPlayer) {
        // Another item was selected while this player loaded, so it is released unused.
        if (activity.previewUri != media.uri) {
            newPlayer.release()
            return
        }

        activity.currentPlayer?.stop()
        activity.currentPlayer?.release()

        activity.currentPlayer = newPlayer
        // Clearing previewUri lets loadPreview start the next preview.
        activity.previewUri = null

        newPlayer.start()
    }
}
