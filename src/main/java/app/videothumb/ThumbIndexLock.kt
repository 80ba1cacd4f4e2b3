package app.videothumb

/** Guards the time slot index of the video thumbnails. */
internal object ThumbIndexLock
