/*
 * Coordinates audio track workers against a composition's timeline, with requests made on one
 * thread and carried out by another. seekTo, switchComposition, rebuildTextureCache and
 * advanceToFrame each store a single pendingAction, and the next doWork runs it after updating
 * every worker; a newer request replaces one that has not run yet. advanceToFrame then blocks on a
 * SynchronousQueue, running the lambdas the worker side puts there, until dispatchRender fires the
 * listener that puts the finishing one. Workers are created by wakeTracks when the timestamp
 * enters a track's window, and released by their own update or by switchComposition when their
 * track changed.
 */
package app.media

import android.graphics.SurfaceTexture
import app.audio2.AudioDecoder
import app.audio.AudioEngine
import app.audio.GainMixer
import app.audio.TrackMixer
import app.extractor.AudioExtractor
import app.net.logDebug
import com.prinovo.app.motion.error.AppError
import java.io.FileNotFoundException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.SynchronousQueue
import kotlin.properties.Delegates

internal class MediaCoordinator(
    val mediaResolver: MediaResolver,
    private val audioEngine: AudioEngine,
    private val mixer: AudioEngine.Mixer,
    private val sink: AudioEngine.Mixer?,
    private val lookaheadNanos: Long,
    var composition: Composition,
) {

    /**
     * Raised by each worker's init and lowered only by a release that actually tears down a
     * decoder and mixer.
     */
    private var audioTrackCount: Int = 0

    private var gainNode = GainMixer(mixer, 1.0)

    /**
     * Keyed by track id; at most one worker per id, and a dead worker stays here until wakeTracks
     * or switchComposition replaces or removes it.
     */
    private val trackWorkers = HashMap<Long, TrackWorker>()

    private var tracks: List<TrackInfo> = emptyList()
    /**
     * Timestamp of the last advance, reused by switchComposition so newly listed tracks wake at
     * the current position.
     */
    private var lastTimestamp: Long = 0

    var isPlaying: Boolean = false

    /**
     * Holds one action at a time, run and cleared by doWork.
     */
    private var pendingAction: (() -> Unit)? = null
    private var textureUpdateCallback: ((Long, SurfaceTexture, Int, Int, LinkedBlockingQueue<Long>) -> Unit)? = null
    private var onAdvanceListener: (() -> Unit)? = null

    // Replaces the gain node attached to the sink whenever the gain changes.
    var gain: Double by Delegates.observable(1.0) { _, _, newGain ->
        if (gainNode.gain != newGain) {
            // The old node is detached before the new one is attached, so the sink never carries
            // both; with no sink only the field is swapped.
            sink?.remove(gainNode)
            gainNode = GainMixer(mixer, newGain)
            sink?.add(gainNode)
        }
    }

    /**
     * Hands the frame to the worker and blocks until the worker reports that the frame is done.
     * Texture updates requested by the worker are run on the calling thread.
     */
    fun advanceToFrame(frame: Int, updateTextureCache: (Long, SurfaceTexture, Int, Int) -> Long) {
        // Nanoseconds from a rate in frames per hundred seconds, e.g. 30 fps is 3000, so frame 45
        // gives 45 * 1e11 / 3000 = 1,500,000,000 ns (1.5 s); the product fits in a Long for frames
        // below about 92 million.
        val timestamp = frame * 100_000_000_000L / composition.framesPerHundredSeconds
        logDebug(this) { "advanceToFrame($frame) timestamp=$timestamp fphs=${composition.framesPerHundredSeconds}" }
        // A SynchronousQueue makes every put on the worker side wait until this thread takes the
        // item, so the two threads hand off one step at a time.
        val resultQueue = SynchronousQueue<() -> Boolean>()
        pendingAction = {
            logDebug(this) { "advanceToFrame($frame) worker IN" }
            textureUpdateCallback = { pts, surfaceTexture, width, height, decodedPtsQueue ->
                logDebug(this) { "advanceToFrame($frame) DISPATCH updateTextureCache($pts)" }
                resultQueue.put {
                    logDebug(this) { "advanceToFrame($frame) PROCESS updateTextureCache($pts)" }
                    // Runs on the advanceToFrame caller's thread; the result goes back through
                    // decodedPtsQueue to whoever invoked the callback.
                    val decodedPts = updateTextureCache(pts, surfaceTexture, width, height)
                    logDebug(this) { "advanceToFrame($frame) AFTER-CB $decodedPts" }
                    decodedPtsQueue.put(decodedPts)
                    // False keeps the loop below waiting for more items.
                    false
                }
            }
            onAdvanceListener = {
                logDebug(this) { "onAdvanceListener (add to queue)" }
                textureUpdateCallback = null
                onAdvanceListener = null
                resultQueue.put {
                    logDebug(this) { "onAdvanceListener (take from queue)" }
                    // True is the only value that ends the wait in advanceToFrame.
                    true
                }
            }
            lastTimestamp = timestamp
            wakeTracks(tracks, timestamp)
            for (worker in trackWorkers.values) {
                // Newly woken workers already got this position inside wakeTracks; this also moves
                // the ones that were alive.
                worker.updatePosition(timestamp)
            }
            logDebug(this) { "advanceToFrame($frame) worker OUT" }
        }
        logDebug(this) { "advanceToFrame($frame) await result..." }
        // Returns only after dispatchRender has run the listener installed by this frame's action;
        // the listener clears itself and the texture callback first, so a repeated dispatchRender
        // puts nothing more.
        while (true) {
            val done = resultQueue.take().invoke()
            logDebug(this) { "advanceToFrame($frame) await result...$done" }
            if (done) break
        }
        logDebug(this) { "advanceToFrame($frame) OUT" }
    }

    fun switchComposition(composition: Composition, peakUsage: PeakUsage, tracks: List<TrackInfo>) {
        pendingAction = {
            this.composition = composition
            logDebug(this) { "Updated comp peakUsage=$peakUsage : $composition" }
            val iterator = trackWorkers.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val id = entry.key
                val worker = entry.value
                // A track missing from the new list gives null, so its worker always differs and
                // is released.
                val track = tracks.find { it.id == id }
                if (worker.track != track) {
                    logDebug(this) { "Release track $id for refresh (${worker.track} != $track)" }
                    worker.release()
                    iterator.remove()
                }
            }
            this.tracks = tracks
            wakeTracks(tracks, lastTimestamp)
        }
    }

    fun dispatchRender() {
        logDebug(this) { "dispatchRender : Dispatch callback" }
        // Does nothing unless an advanceToFrame action has run on the worker side and not yet
        // finished.
        onAdvanceListener?.invoke()
    }

    private fun waitForReady(timeoutMillis: Long, pollMillis: Long) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        // all is true on an empty map, so with no workers this returns at once; timeout and
        // interrupt both return without error.
        while (!trackWorkers.values.all { it.isReady }) {
            if (System.currentTimeMillis() > deadline) {
                logDebug(this) { ">>>> TIMEOUT WHILE WAITING FOR READY <<<<" }
                return
            }
            try {
                Thread.sleep(pollMillis)
            } catch (e: InterruptedException) {
                logDebug(this) { "Interrupted sleep for ready" }
                return
            }
        }
    }

    fun doWork() {
        for (worker in trackWorkers.values) {
            logDebug(this) { "MediaCoord::doWork worker " + worker.track.uri }
            // Updating first lets workers outside their window release themselves before the
            // pending action wakes or repositions tracks.
            worker.update()
        }
        val action = pendingAction
        if (action == null) {
            logDebug(this) { "MediaCoord::doWork OUT" }
            return
        }
        // Cleared before running, so an action that stores a new pendingAction keeps it for the
        // next doWork.
        pendingAction = null
        action()
        logDebug(this) { "MediaCoord::doWork OUT[A]" }
    }

    // Starts a worker for every track whose window (start minus lookahead up to end) contains the timestamp.
    private fun wakeTracks(tracks: List<TrackInfo>, timestamp: Long) {
        for (track in tracks.sortedBy { it.startTime }) {
            // A live worker is kept; a dead one is replaced by a fresh worker under the same id.
            if (trackWorkers[track.id]?.isAlive == true) continue
            // With a lookahead of 0.5 s and a track from 2 s to 5 s, timestamps from 1.5 s to 5 s
            // wake it; 1.4 s and 5.1 s do not.
            if (timestamp > track.endTime || timestamp < track.startTime - lookaheadNanos) continue
            logDebug(this) { "trying to wake: T" + track.id }
            val worker = createAudioWorker(track)
            trackWorkers[track.id] = worker
            worker.updatePosition(timestamp)
            logDebug(this) { "woke: T${track.id} alive=${worker.isAlive}" }
        }
    }

    private fun createAudioWorker(track: TrackInfo): TrackWorker = object : TrackWorker {
        var positionNanos: Long = 0
            private set
        override val track: TrackInfo = track
        private val extractor = AudioExtractor()
        private var decoder: AudioDecoder?
        private var trackMixer: TrackMixer?
        private var alive: Boolean
        override val isReady: Boolean

        init {
            audioTrackCount += 1
            // Only FileNotFoundException is caught; the worker is still marked alive and ready,
            // but with no decoder or mixer.
            val opened = try {
                val afd = mediaResolver.openAssetFileDescriptor(track.uri, "r")
                extractor.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                true
            } catch (e: FileNotFoundException) {
                false
            }
            if (opened) {
                // Track times are stored in nanoseconds and passed to the decoder in seconds.
                decoder = AudioDecoder(
                    extractor,
                    audioEngine,
                    track.startTime / 1e9,
                    track.endTime / 1e9,
                    track.trimStart / 1e9,
                    track.trimEnd / 1e9,
                    track.loop,
                )
                // The mixer asks for gain in seconds; the curve is evaluated in nanoseconds, with
                // a Float multiplier.
                trackMixer = TrackMixer(decoder!!) { seconds: Double -> track.gainCurve((seconds * 1e9f).toLong()) }
                mixer.add(trackMixer!!)
            } else {
                decoder = null
                trackMixer = null
            }
            alive = true
            isReady = true
        }

        override val isAlive: Boolean
            get() = alive

        override fun updatePosition(positionNanos: Long) {
            this.positionNanos = positionNanos
        }

        // Ends the track once the position leaves its window.
        override fun update() {
            // Same window as wakeTracks, so a track ends at exactly the bounds it was woken by.
            if (positionNanos > track.endTime || positionNanos < track.startTime - lookaheadNanos) {
                logDebug(this) { "END AUDIO TRACK T" + track.id }
                release()
            }
        }

        override val errors: List<TrackError>
            get() = decoder?.initError?.let {
                // A decoder init error is reported as one AudioCodecInitFail for this track with
                // -1L as the second value; no decoder gives no errors.
                listOf(TrackError(track.id, -1L, AppError.AudioCodecInitFail))
            } ?: emptyList()

        override fun release() {
            logDebug(this) { "Release track worker id=${track.id} alive=$isAlive" }
            // Acts only on a live worker that opened its file, and clearing alive makes a second
            // call do nothing.
            if (isAlive && trackMixer != null && decoder != null) {
                audioTrackCount -= 1
                mixer.remove(trackMixer!!)
                trackMixer?.remove(decoder!!)
                decoder?.release()
                trackMixer?.release()
                alive = false
            }
        }
    }

    fun rebuildTextureCache() {
        logDebug(this) { "rebuildTextureCache" }
        // Replaces any pending request with one that only logs.
        pendingAction = {
            logDebug(this) { "rebuildTextureCache (WORKER)" }
        }
    }

    fun seekTo(timestamp: Long) {
        logDebug(this) { "Request Seek to " + timestamp }
        pendingAction = {
            if (isPlaying) {
                logDebug(this) { "Seek to $timestamp ignored; playing " }
            } else {
                logDebug(this) { "Seek to " + timestamp }
                for (worker in trackWorkers.values) {
                    worker.updatePosition(timestamp)
                }
            }
        }
    }
}
