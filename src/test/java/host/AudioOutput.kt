// Stands in for the device's audio output, whose clock Robolectric's AudioTrack shadow does not run (the 16-bit and
// float writes, start, pause, stop and the timestamp are native there): while a track plays, it plays the frames
// written to it at its sample rate, and a blocking write waits while the track's buffer is full, as a device's does.
// The frames played so far are the playback head and, with the time they were counted at, the timestamp. Pause
// holds the count; stop and flush drop what is not played yet and count again from 0.
package host

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import kotlin.math.min

@Implements(AudioTrack::class)
class AudioOutput : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private val lock = Object()
    private var playing = false
    private var written = 0L
    private var played = 0.0
    private var countedAt = 0L

    /** The frames played by now: while playing, the time since the last count at the sample rate, up to those written. */
    private fun count(): Double {
        val now = System.nanoTime()
        if (playing) played = min(written.toDouble(), played + (now - countedAt) * track.sampleRate / 1e9)
        countedAt = now
        return played
    }

    /** Takes [frames] as the buffer has room for them; a blocking write waits for the room that playing makes. */
    private fun write(frames: Int, blocking: Boolean): Int = synchronized(lock) {
        var left = frames
        do {
            val taken = min(left, (track.bufferSizeInFrames - (written - count())).toInt()).coerceAtLeast(0)
            written += taken
            left -= taken
        } while (left > 0 && blocking && waitForRoom())
        frames - left
    }

    /** False once the writing thread is interrupted, which ends the write with what it took. */
    private fun waitForRoom() = try {
        lock.wait(5)
        true
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        false
    }

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int =
        write(size / track.channelCount, blocking) * track.channelCount

    @Implementation
    protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int =
        write(size / track.channelCount, blocking) * track.channelCount

    @Implementation
    protected fun native_start() = synchronized(lock) {
        count()
        playing = true
    }

    @Implementation
    protected fun native_pause() = synchronized(lock) {
        count()
        playing = false
    }

    @Implementation
    protected fun native_stop() = synchronized(lock) {
        playing = false
        drop()
    }

    @Implementation
    override fun flush() = synchronized(lock) { drop() }

    private fun drop() {
        written = 0
        played = 0.0
        count()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = synchronized(lock) { count().toInt() }

    @Implementation
    protected fun native_get_timestamp(timestamp: LongArray): Int = synchronized(lock) {
        timestamp[0] = count().toLong()
        timestamp[1] = countedAt
        AudioTrack.SUCCESS
    }
}
