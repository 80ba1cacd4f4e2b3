/*
 * Supplies a log message describing a MediaSource, built from its string form when invoked.
 */
package com.prinovo.app.motion.activities

import media.MediaSource

class AddVideoInfoLog(private val media: MediaSource) : () -> String {
    override fun invoke(): String {
        return "addVideo:MediaInfo: $media"
    }
}
