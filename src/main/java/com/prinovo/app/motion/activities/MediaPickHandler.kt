package com.prinovo.app.motion.activities

import media.MediaSummary
import media.MediaType

/**
 * Handles a media item picked from the browser.
 *
 * Audio is played directly; any other media type is an error here.
 */
class MediaPickHandler(private val activity: EditActivity) {

    operator fun invoke(media: MediaSummary) {
        when (media.type) {
            // Starts audio with false as the second argument; the other listed types throw, and
            // finishMediaPick is never reached.
            MediaType.AUDIO -> activity.playAudio(media.uri , false)
            MediaType.IMAGE, MediaType.VIDEO, MediaType.BUCKET -> throw IllegalStateException()
        }
        // Reached only for audio.
        activity.finishMediaPick(true)
    }
}
