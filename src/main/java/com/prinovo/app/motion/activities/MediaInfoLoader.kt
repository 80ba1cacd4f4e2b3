package com.prinovo.app.motion.activities

import android.net.Uri
import media.MediaFactory
import media.MediaSource
import app.core.ContextProvider

/**
 * Loads media info using [MediaFactory].
 *
 * Takes a [ContextProvider] and the [Uri] of the media.
 */
class MediaInfoLoader(
    private val contextProvider: ContextProvider,
    private val uri: Uri
) : () -> MediaSource {

    /**
     * Nothing is loaded at construction; each invoke calls MediaFactory.readMediaInfo again.
     */
    override fun invoke(): MediaSource = MediaFactory.readMediaInfo(
        contextProvider,
        uri
    )
}
