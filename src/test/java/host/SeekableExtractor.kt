// Stands in for the device's media extractor where Robolectric's MediaExtractor shadow has no seek and no sample time
// (both native there): the shadow reads a track's bytes in turn, and here they are spread evenly over the track's
// duration, so the read position gives the sample time (-1 at the end, as a device gives it), and a seek moves the
// read position to the time's place, on a whole frame of an audio track's 16-bit samples. A track without a duration
// keeps its bytes at 0 s, as the shadow has it.
package host

import android.media.MediaExtractor
import android.media.MediaFormat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.util.ReflectionHelpers.getField

@Implements(MediaExtractor::class)
class SeekableExtractor : ShadowMediaExtractor() {
    private val track get() = getField<Int>(this, "selectedTrackIndex")
    private val positions get() = getField<IntArray>(this, "trackSampleReadPositions")
    private fun size(track: Int) = getField<ByteArray>(getField<List<Any>>(this, "tracks")[track], "sampleData").size
    private fun durationUs(track: Int) = getTrackFormat(track).run { if (containsKey(MediaFormat.KEY_DURATION)) getLong(MediaFormat.KEY_DURATION) else 0 }

    @Implementation
    protected fun getSampleTime(): Long {
        val track = track.takeIf { it >= 0 } ?: return -1
        val position = positions[track]
        return if (position >= size(track)) -1 else position * durationUs(track) / size(track)
    }

    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        val track = track.takeIf { it >= 0 } ?: return
        val durationUs = durationUs(track).takeIf { it > 0 } ?: return
        val format = getTrackFormat(track)
        val frame = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1
        positions[track] = (timeUs.coerceIn(0, durationUs) * size(track) / durationUs).toInt() / frame * frame
    }
}
