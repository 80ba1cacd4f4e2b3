package app.media

/**
 * Figures of this session's media coordinators.
 */
internal object ActiveThreads {
    /** The id the next coordinator takes. */
    @Volatile
    var nextId = 0L

    /** The most video and audio tracks that overlapped in a loaded composition. */
    var maxVideo = 0
    var maxAudio = 0
}
