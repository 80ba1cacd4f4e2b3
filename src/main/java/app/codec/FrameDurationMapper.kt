/*
 * Computes the same decode-time gap as FrameDeltaMapper, for the per-segment averages.
 */
package app.codec

internal object FrameDurationMapper : (List<app.codec.TestFrame>) -> Long {
    override fun invoke(it: List<app.codec.TestFrame>): Long = it[1].decodeTime - it[0].decodeTime
}
