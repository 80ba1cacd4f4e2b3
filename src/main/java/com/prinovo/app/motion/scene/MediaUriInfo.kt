package com.prinovo.app.motion.scene

import android.net.Uri

/** What is known about a media file a scene uses; unknown numbers are -1. */
data class MediaUriInfo(
    val uri: Uri,
    val filename: String? = null,
    val title: String? = null,
    val mime: String? = null,
    val size: Long = -1L,
    val album: String? = null,
    val duration: Long = -1L,
    val channels: Int = -1,
    val channelMask: Int = -1,
    val bitrate: Int = -1,
    val hash: String? = null,
) {
    companion object {
        fun fromCache(uri: Uri): MediaUriInfo? = synchronized(mediaInfoCache) { mediaInfoCache[uri] }
    }
}

private val mediaInfoCache = HashMap<Uri, MediaUriInfo>()

/** Records [info] in the media cache; what it leaves unknown keeps the value already cached. */
fun updateCache(info: MediaUriInfo) = synchronized(mediaInfoCache) {
    val old = mediaInfoCache[info.uri]
    mediaInfoCache[info.uri] = if (old == null) info else MediaUriInfo(
        info.uri,
        info.filename ?: old.filename,
        info.title ?: old.title,
        info.mime ?: old.mime,
        if (info.size >= 0) info.size else old.size,
        info.album ?: old.album,
        if (info.duration >= 0) info.duration else old.duration,
        if (info.channels >= 0) info.channels else old.channels,
        if (info.channelMask >= 0) info.channelMask else old.channelMask,
        if (info.bitrate >= 0) info.bitrate else old.bitrate,
        info.hash ?: old.hash,
    )
}
