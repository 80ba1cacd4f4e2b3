package com.prinovo.app.motion.activities

/**
 * Provides a message for logging when a [MediaPlayer] creation fails.
 */
object PlayerErrorMessage : () -> String {
    /**
     * Passed to logErrorLazy as a function, not as a string.
     */
    override fun invoke(): String = "MediaPlayerCreateFailed, MediaPlayer object is null"
}
