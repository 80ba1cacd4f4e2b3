/*
 * Mutable per-track settings for the builder's add methods; each null field falls back to a
 * default derived there, and length applies only when trimEndSeconds is null.
 */
package app.media

class TrackOptions {
    var startSeconds: Double? = null
    var endSeconds: Double? = null
    var trimStartSeconds: Double? = null
    var trimEndSeconds: Double? = null
    var length: Number? = null
    var id: Long? = null
    var volume: ((Long) -> Float)? = null
    var constantVolume: Double? = null
    var muted: Boolean? = null
    var speed: Float? = null
    var framesPerHundredSeconds: Int? = null
}
