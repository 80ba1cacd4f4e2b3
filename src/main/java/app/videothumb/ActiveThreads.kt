package app.videothumb

/**
 * The state of the thumbnail queue: work only starts while running, which playback and export
 * clear.
 */
internal object ActiveThreads {
    @Volatile
    var running = true

    /** Whether work is still queued for the background thread. */
    fun hasPending(): Boolean = BackgroundTaskRunner.queue.isNotEmpty()
}
