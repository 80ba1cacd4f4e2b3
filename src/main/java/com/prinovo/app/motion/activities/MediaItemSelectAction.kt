package com.prinovo.app.motion.activities

import media.MediaSummary

/**
 * Handles selection of a media item.
 *
 * Passes the selected media to [com.prinovo.app.motion.activities.EditActivity.selectMedia].
 */
class MediaItemSelectAction(
    private val activity: EditActivity,
    private val media: MediaSummary
) {

    /**
     * Each instance holds one item, so every popup entry selects its own.
     */
    fun select() {
        activity.selectMedia(media)
    }
}
