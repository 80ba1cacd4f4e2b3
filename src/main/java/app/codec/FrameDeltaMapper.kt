/*
 * Gives the decode-time gap between the two frames of a window.
 */
package app.codec

internal object FrameDeltaMapper : (List<app.codec.TestFrame>) -> Long {
    override fun invoke(it: List<app.codec.TestFrame>): Long = it[1].decodeTime - it[0].decodeTime
}
