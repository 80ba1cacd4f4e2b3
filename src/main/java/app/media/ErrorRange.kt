package app.media

import com.prinovo.app.motion.error.AppError

/**
 * An error of track id from start to end (ns on the composition's clock); -1 for a time not
 * known, as a codec that failed to start has no start, and an open range no end yet.
 */
data class ErrorRange(
    val id: Long,
    val start: Long,
    val appError: AppError,
    val end: Long = -1L
)
