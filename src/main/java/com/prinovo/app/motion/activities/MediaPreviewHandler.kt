package com.prinovo.app.motion.activities

import android.os.AsyncTask
import androidx.recyclerview.widget.RecyclerView
import media.MediaSummary
import app.mediabrowser.MediaAdapter
import app.core.TaskCallback
import tasks.runAsync
import com.prinovo.motioz.R.id as ViewIds

/**
 * Loads and plays a preview for a selected media item.
 *
 * If the same media is already selected, [EditActivity.dismissProgress] is called instead;
 * nothing is started while another preview is still loading.
 */
class MediaPreviewHandler(
    private val activity: EditActivity
) {

    fun loadPreview(mediaInfo: MediaSummary) {
        val adapterNullable = activity.findViewById<RecyclerView>(ViewIds.audioList).adapter
        val adapter = adapterNullable as? MediaAdapter

        // Tapping the item already selected only dismisses the progress; no new player is created.
        if (adapter?.selectedUri == mediaInfo.uri) {
            activity.dismissProgress()
            return
        }

        // A non-null previewUri means a player is still loading; this tap is dropped, not queued.
        if (activity.previewUri != null) {
            return
        }

        (activity.findViewById<RecyclerView>(ViewIds.audioList).adapter as? MediaAdapter)?.selectedUri = mediaInfo.uri
        // Set before the task starts; PlayerReadyHandler compares against it to discard stale
        // players and clears it on playback.
        activity.previewUri = mediaInfo.uri

        val playerLoader = runAsync(
            PlayerFactory(activity, mediaInfo)
        ).onComplete(
            PlayerReadyHandler(activity, mediaInfo)::onPlayerReady
        )

        val errorHandler = PlayerErrorHandler(activity)

        // The task is swapped below, so it has to be still pending.
        check(playerLoader.getStatus() == AsyncTask.Status.PENDING)

        // wrap the task so that MediaPlayerCreateFailed goes to the error handler
        playerLoader.setTask(
            TaskCallback(
                playerLoader.getTask(),
                MediaPlayerCreateFailed::class,
                playerLoader,
                errorHandler::onPlayerCreateFailed
            )
        )
    }
}
