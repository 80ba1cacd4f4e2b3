package com.prinovo.app.motion.activities

import media.MediaSummary
import media.MediaType

/**
 * Handles the selected media from the media browser.
 *
 * Images and videos are passed on to the activity; then the pick is finished.
 *
 * An exception is thrown if the media type is not supported (audio or bucket).
 */
class MediaPickResultHandler(
    private val activity: EditActivity
) {

    fun onMediaChosen(media: MediaSummary) {
        // Only IMAGE and VIDEO are accepted; AUDIO and BUCKET reach the else branch and throw.
        when (media.type) {
            MediaType.IMAGE -> {
                activity.showImage(media.uri, false)
            }
            MediaType.VIDEO -> {
                activity.showVideo(media.uri, false)
            }
            else -> throw IllegalStateException()
        }

        // Reached only for images and videos.
        activity.finishMediaPick(true)
    }
}
