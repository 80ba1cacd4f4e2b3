package app.media

/**
 * A track the coordinator keeps alive around the time it plays: it is told the time, advanced on
 * each pass of the coordinator, and releases itself once the time leaves it.
 */
interface MediaTrack {
    val track: TrackDescriptor
    val isAlive: Boolean
    /** Whether what the track shows or plays at the time set is ready. */
    val isReady: Boolean
    val errors: List<ErrorRange>

    fun setPosition(cts: Long)
    fun advance()
    fun release()
}
