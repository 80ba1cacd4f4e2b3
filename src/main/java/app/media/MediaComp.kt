/*
 * Holds a list of track descriptors and a frame-rate field, rejecting duplicate track ids at
 * construction, and lazily derives a summary of track counts and peak overlap for each kind.
 */
package app.media

data class MediaComp(
    val tracks: List<TrackDescriptor>,
    val framesPerHundredSeconds: Int
) {
    init {
        // Fails with IllegalArgumentException when any two tracks share an id.
        require(tracks.map { track -> track.id }.distinct().count() == tracks.count()) { "Duplicate track ID detected" }
    }

    /**
     * Computed once on first access; every track whose kind is not Audio is counted as video.
     */
    val summary: EncodeResult by lazy(object : () -> EncodeResult {
        override fun invoke(): EncodeResult {
            val (audioTracks, videoTracks) = tracks.partition { it.kind == TrackDescriptor.TrackKind.Audio }

            val audioEvents = audioTracks.flatMap { listOf(it.startNs to 1, it.endNs to -1) }
            // Sorts start (+1) and end (-1) events by time and takes the highest running sum;
            // tracks 0–10 and 5–15 give sums 0,1,2,1,0, so the peak is 2. sortedBy is stable, so
            // at equal times list order decides whether a touching end and start count as
            // overlapping.
            val audioConcurrent = audioEvents.sortedBy { it.first }.runningFold(0) { acc, (_, delta) -> acc + delta }.maxOrNull() ?: 0

            val videoEvents = videoTracks.flatMap { listOf(it.startNs to 1, it.endNs to -1) }
            val videoConcurrent = videoEvents.sortedBy { it.first }.runningFold(0) { acc, (_, delta) -> acc + delta }.maxOrNull() ?: 0

            return EncodeResult(
                audioTracks.size, audioConcurrent,
                videoTracks.size, videoConcurrent
            )
        }
    })
}
