package app.media

import android.net.Uri

/**
 * One track of a composition: its source is heard/seen from startNs to endNs on the composition's
 * clock, playing the source from trimStartNs to trimEndNs. volume takes a time in nanoseconds.
 */
data class TrackDescriptor(
    val id: Long,
    val kind: TrackKind,
    val uri: Uri,
    val startNs: Long,
    val endNs: Long,
    val trimStartNs: Long,
    val trimEndNs: Long,
    val muted: Boolean,
    val speed: Float,
    val volume: (Long) -> Float,
    val framesPerHundredSeconds: Int
) {
    enum class TrackKind { Audio, Video }
}
