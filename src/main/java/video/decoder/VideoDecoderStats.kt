package video.decoder

import android.net.Uri
import app.collections.LongSortedSet
import com.google.common.util.concurrent.AtomicDouble

/**
 * Figures every video decoder task adds to.
 */
object VideoDecoderStats {
    private val frameLag = AtomicDouble(0.0)
    private val ptsByUri = HashMap<Uri, LongSortedSet>()

    /** Moving average of how far requested frames trail the last released one, in ms. */
    fun frameLagAverage(): AtomicDouble = frameLag

    /** The sample times queued to the decoders, per video; used under the map's lock. */
    fun decodedPtsByUri(): MutableMap<Uri, LongSortedSet> = ptsByUri
}
