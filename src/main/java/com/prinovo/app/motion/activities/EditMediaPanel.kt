package com.prinovo.app.motion.activities

import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.BackgroundTask
import app.mediabrowser.MediaAdapter
import app.mediabrowser.MediaBrowserAdapter
import app.mediabrowser.ThreadPools
import app.net.hasStoragePermissions
import com.prinovo.motioz.R
import media.MediaListUtil
import media.MediaSummary
import media.MediaType

/*
 * The editor's media panel: a long press on the media button offers the device's albums; the one
 * chosen lists its images and videos in the panel, and the one tapped there becomes a layer. A
 * long press on the audio button lists the songs, and a tap plays one as a preview.
 */

/** Offers the albums in a menu at [anchor]; without storage permission the media browser asks for it. */
fun EditActivity.showMediaMenu(anchor: View) {
    if (!hasStoragePermissions()) return MediaBrowserLauncher(this).launch()
    BackgroundTask.start(ThreadPools.background()) { MediaListUtil.queryMedia(this, MediaType.VISUAL_TYPES).distinctBy { it.bucketId } }
        .onResult { MediaMenuClickListener(it, this).showMediaMenu(anchor) }
}

/** Lists the images and videos of the album [media] belongs to in the media panel. */
fun EditActivity.selectMedia(media: MediaSummary) {
    BackgroundTask.start(ThreadPools.background()) { MediaListUtil.queryMedia(this, MediaType.VISUAL_TYPES).filter { it.bucketId == media.bucketId } }
        .onResult { MediaListRefreshAction(it, this).refresh() }
}

/** Lists the songs in the audio panel; a tap plays one as a preview. */
fun EditActivity.showAudioPreviews() {
    if (!hasStoragePermissions()) return AudioBrowserLauncher(this).launch()
    BackgroundTask.start(ThreadPools.background()) { MediaListUtil.queryMedia(this, setOf(MediaType.AUDIO)) }.onResult {
        findViewById<RecyclerView>(R.id.audioList).apply {
            layoutManager = LinearLayoutManager(this@showAudioPreviews)
            adapter = MediaAdapter(it, MediaPreviewHandler(this@showAudioPreviews)::loadPreview)
            visibility = View.VISIBLE
        }
    }
}

/** Shows [list] in the editor's media panel; the item tapped there is added to the project. */
fun MediaListUtil.refreshList(list: List<MediaSummary>, activity: EditActivity) {
    activity.findViewById<RecyclerView>(R.id.mediaList).apply {
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        adapter = MediaBrowserAdapter(list, MediaPickResultHandler(activity)::onMediaChosen)
        visibility = View.VISIBLE
    }
}

/** Stops the preview that plays or loads, and clears its selection. */
fun EditActivity.dismissProgress() {
    currentPlayer?.release()
    currentPlayer = null
    previewUri = null
    (findViewById<RecyclerView>(R.id.audioList).adapter as? MediaAdapter)?.selectedUri = null
}

/** Adds the image at [uri] to the project as a new layer. The callers pass false for [flag]; what true asks is not known. */
fun EditActivity.showImage(uri: Uri, @Suppress("UNUSED_PARAMETER") flag: Boolean) =
    importMedia(arrayListOf(EditActivity.MediaEntry(MediaType.IMAGE, uri, mediaRotation(uri))))

/** Adds the video at [uri] to the project as a new layer. The callers pass false for [flag]; what true asks is not known. */
fun EditActivity.showVideo(uri: Uri, @Suppress("UNUSED_PARAMETER") flag: Boolean) =
    importMedia(arrayListOf(EditActivity.MediaEntry(MediaType.VIDEO, uri, mediaRotation(uri))))
