package com.prinovo.app.motion.activities

import media.MediaListUtil
import media.MediaSummary

/**
 * Passes the media list and the activity to [MediaListUtil.refreshList].
 *
 * @param mediaList List of media items.
 * @param activity Host activity.
 */
class MediaListRefreshAction(
    private val mediaList: List<MediaSummary>,
    private val activity: EditActivity
) {

    /**
     * No logic of its own; the list goes on exactly as given.
     */
    fun refresh() {
        MediaListUtil.refreshList(mediaList, activity)
    }
}
