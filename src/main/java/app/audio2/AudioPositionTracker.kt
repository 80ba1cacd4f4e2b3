package app.audio2

import android.media.AudioTimestamp
import app.net.logDebug
import app.net.logInfo
import app.net.logWarningLazy

/**
 * Track the audio playhead position based on
 *   AudioTimestamps (when it's known to be reliable)
 *   approximately based on playhead position (when the output path can't supply timestamps)
 */
internal class AudioPositionTracker(private val sampleRate: Int) {

    // Whether updates from timestamps or the playback head are still accepted
    var isTimestampsEnabled = true
        private set

    // Set until the first position estimate after a reset
    var isPositionPending = true

    // Set while the position comes from the playback head rather than from timestamps
    var isHeadPositionMode = false

    /**
     * The first position estimate after a reset; it is subtracted from later estimates so the
     * reported position starts at zero.
     */
    var offsetTime = 0.0

    var lastKnownFramePosition: Long = 0
    var lastKnownPresentationTime: Long = 0

    /**
     * Set only by reset(), so every "since the last update" window here is measured from the last
     * reset.
     */
    var lastUpdateNanos = 0L
        private set
    var lastCheckNanos = 0L
    var stableCount = 0

    private val secondsPerFrame = 1.0 / sampleRate

    private val lock = Any()

    fun reset() {
        logDebug { "Reset" }
        isTimestampsEnabled = true
        isPositionPending = true
        lastKnownFramePosition = 0
        lastKnownPresentationTime = 0
        isHeadPositionMode = false
        lastUpdateNanos = System.nanoTime()
        lastCheckNanos = 0
        stableCount = 0
    }

    /**
     * Re-enables updates if they were disabled while not in head position mode and the last
     * accepted update is more than 10 seconds old.
     */
    fun retryTimestampsIfStale() {
        synchronized(lock) {
            if (!isTimestampsEnabled &&
                !isHeadPositionMode &&
                System.nanoTime() - lastCheckNanos > 10_000_000_000 /* 10 seconds */) {
                isTimestampsEnabled = true
            }
        }
    }

    fun estimatePositionSeconds(): Double = synchronized(lock) {
        val estimatedCts = if (lastKnownPresentationTime < 1) {
            // No presentation time is known yet
            0.0
        } else {
            // Frames played plus time since that frame was presented, e.g. 96000 frames at 48000
            // Hz is 2.0 s, plus 0.5 s elapsed gives 2.5 s.
            lastKnownFramePosition * secondsPerFrame + (System.nanoTime() - lastKnownPresentationTime) / 1e9
        }

        // The first estimate after a reset becomes the offset
        if (isPositionPending) {
            // So the first call after a reset returns 0, even if no presentation time is known
            // yet.
            isPositionPending = false
            offsetTime = estimatedCts
        }

        logDebug { "estimatedCts: $estimatedCts; lastKnownFramePosition=$lastKnownFramePosition; lastKnownPresentationTime=$lastKnownPresentationTime offsetTime=$offsetTime" }
        estimatedCts - offsetTime
    }

    fun updateFromAudioTimestamp(audioTimestamp: AudioTimestamp) {
        if (!isTimestampsEnabled) return

        synchronized (lock) {
            var nowNanos = System.nanoTime()
            /**
             * Extrapolate the time of the new frame position from the last known position and
             * compare it with the time reported by the timestamp. Deviations under 8ms count as
             * stable; 16ms and 33ms are also accepted once 250ms and 500ms have passed since the
             * last update. More than 3 stable updates in a row, or more than 1 second since the
             * last update, stop further updates.
             */
            val nominalTime = (audioTimestamp.framePosition - lastKnownFramePosition) * secondsPerFrame +
                    lastKnownPresentationTime / 1e9
            // For example, a last presentation at 1.000 s plus 480 new frames at 48000 Hz gives a
            // nominalTime of 1.010 s; an actual of 1.005 s is a 5 ms deviation.
            val actual = audioTimestamp.nanoTime / 1e9
            if (isHeadPositionMode) {
                // Timestamps are not compared while in head position mode
                stableCount = 0
            } else {
                logDebug { "Audio track timestamp dt=${nominalTime - actual}" }
                if (absDesired(nominalTime - actual, 0.008)) {
                    stableCount += 1
                } else {
                    // Accept larger deviations as more time passes since the last update
                    if (nowNanos - lastUpdateNanos > 250_000_000 && absDesired(nominalTime - actual, 0.016)) {
                        stableCount += 1
                    } else if (nowNanos - lastUpdateNanos > 500_000_000 && absDesired(nominalTime - actual, 0.033)) {
                        stableCount += 1
                    } else {
                        stableCount = 0
                    }
                }
            }
            // The fourth stable update in a row ends updates without storing its own timestamp, so
            // later estimates extrapolate from the previous one.
            if (stableCount > 3) {
                logInfo { "Audio track timestamp stabilised dt=${nominalTime - actual}" }
                isTimestampsEnabled = false
            } else if (nowNanos - lastUpdateNanos > 1_000_000_000) {
                logWarningLazy { "WARNING: Audio track timestamp did not stabilize dt=${nominalTime - actual}" }
                isTimestampsEnabled = false
            } else {
                logDebug {"Update from audio timestamp (fp=${audioTimestamp.framePosition}, nt=${audioTimestamp.nanoTime}) csc=$stableCount " }
                lastKnownFramePosition = audioTimestamp.framePosition
                lastKnownPresentationTime = audioTimestamp.nanoTime
                // A timestamp update leaves head position mode, so retryTimestampsIfStale can
                // later re-enable updates.
                isHeadPositionMode = false
                lastCheckNanos = nowNanos
            }
        }

    }

    // Approximates the position from the playback head position
    fun updateFromPlaybackHead(playbackHeadPosition: Int) {
        if (!isTimestampsEnabled) return
        synchronized(lock) {
            val now = System.nanoTime()

            // After a timestamp update sets lastCheckNanos, the playback head is ignored for 10 s;
            // head updates also wait until 30 ms after a reset.
            if (now - lastCheckNanos > 10_000_000_000 /* 10 seconds */ &&
                now - lastUpdateNanos > 30_000_000 /* 30 milliseconds */) {

                logDebug { "Update from playback head pos $playbackHeadPosition" }

                lastKnownPresentationTime = now
                // Treat the head position as unsigned
                lastKnownFramePosition = playbackHeadPosition.toLong() and 0xffffffffL
                lastCheckNanos = now
                isHeadPositionMode = true
            }

            // Past 1.1 s after a reset this disables updates; while head position mode is set,
            // only reset() re-enables them.
            if (now - lastUpdateNanos > 1_100_000_000 /* 1.1 second */) {
                logWarningLazy { "WARNING: Output path does not appear to be capable of providing timestamps" }
                isTimestampsEnabled = false
            }
        }
    }

    private fun absDesired(dv: Double, limit: Double) = kotlin.math.abs(dv) < limit

}
