package com.prinovo.app.motion.activities

import android.media.MediaPlayer
import media.MediaSummary

/**
 * Factory wrapper that creates a [MediaPlayer] for the provided media summary.
 * If creation fails, [MediaPlayerCreateFailed] is thrown.
 */
class PlayerFactory(
    private val activity: EditActivity,
    private val media: MediaSummary
) : () -> MediaPlayer {

    override fun invoke(): MediaPlayer {
        // MediaPlayer.create returns null rather than throwing when the Uri cannot be prepared;
        // that null becomes MediaPlayerCreateFailed.
        val player = MediaPlayer.create(activity, media.uri)
        if (player != null) {
            return player
        }
        throw MediaPlayerCreateFailed()
    }
}
