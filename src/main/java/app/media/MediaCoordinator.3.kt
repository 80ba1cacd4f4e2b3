/*
 * Drives a set of audio and video media tracks from one worker loop, so that a frame can be drawn
 * at a requested composition time (cts, in nanoseconds). Callers post commands such as seekTo,
 * play, pause, loadComposition and flushTracks as blocks through runInWorker, and those blocks
 * change requestedCts, the composition or the track map. Each doWork pass works out the target
 * cts, advances the live tracks, creates tracks whose window covers the target, waits for all of
 * them to be ready and then renders. In export mode, seekAndWait and readAudioInto let the caller
 * step frame by frame and pull the decoded audio.
 */
package app.media

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import app.audio2.FrameReader
import app.audio2.LevelMeter
import app.audio2.MediaDecoders
import app.audio2.Mixer
import app.core.ContextProvider
import app.features.SharedState
import app.net.logDebug
import app.net.logInfo
import app.net.logToCrashlytics
import app.net.logVerbose
import app.net.logWarningLazy
import app.videothumb.ThumbnailCache2
import com.prinovo.app.motion.scene.SceneRenderer
import com.prinovo.app.motion.scene.isExportLocked
import com.prinovo.gl.GLPBufferContext
import com.prinovo.mediacore.naxyasync.AsyncWorker
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.SynchronousQueue
import kotlin.math.abs
import kotlin.math.max
import kotlin.properties.Delegates
import media.summaryOf

/**
 * Coordinates the media tracks on its worker thread: keeps the tracks needed around the
 * requested time alive, waits for them to be ready and then dispatches the rendering.
 */
class MediaCoordinator(
    val contentResolver: ContextProvider,
    val renderer: SceneRenderer? = null,
    private val forExport: Boolean = false,
    audioSampleRate: Int = 48000,
    audioChannelCount: Int = 2,
    videoFrameRate: Double = 30.0
) : AsyncWorker(15_000_000L, false) {

    // Monotonic instance id.
    internal val instanceId: Long = ActiveThreads.nextId++

    /**
     * Sample rate of the audio level meter. Changing it rebuilds the meter.
     */
    var audioLevelSampleRate: Double by Delegates.observable(videoFrameRate) { _, _, newValue ->
        mixer = LevelMeter(frameSource, newValue)
        sink?.attach(mixer)
    }

    /**
     * Instance properties
     */
    internal val lookaheadNanos: Int = 500_000_000 // 0.5 second
    /**
     * Measured on the nanosecond clock: 5_000_000_000 ns is 5 s.
     */
    private val preloadTimeoutNanos: Long = 5_000_000_000 // We need to render a frame; if we wait more than 5 seconds we just... render a frame.
    private val exportTimeoutNanos: Long = 30_000_000_000 // When exporting, allow more time before giving up on waiting
    /**
     * createAudioTrack and createVideoTrack return null once the matching counter reaches these
     * limits, so no new track of that kind is created.
     */
    private val maxAudioTracks = 16
    private val maxVideoTracks = 4

    // State
    private enum class CoordinatorState {
        INITIALIZED,
        STARTED,
        STOPPING,
        RELEASED,

        IDLE,
        WORKING,
        AUDIO_WORK,
        VIDEO_WORK,
        MAKE_AUDIO_TRACK,
        MAKE_VIDEO_TRACK,
        AUDIO_WORK_FOR_READY,
        VIDEO_WORK_FOR_READY,
        RENDER,
        SLEEP_FOR_READY,
        VIDEO_REQUEST_FRAME
    }

    /**
     * Live tracks keyed by their descriptor id; an id is present only for a track that was alive
     * after its last advance.
     */
    private val activeTracks = mutableMapOf<Long, MediaTrack>()

    private val pipeline: MediaDecoders = MediaDecoders(audioSampleRate, audioChannelCount, audioSampleRate / 60)
    internal val frameSource = Mixer()
    /**
     * Level meter over frameSource; replaced as a whole when audioLevelSampleRate changes, so
     * readers go through this field.
     */
    private var mixer = LevelMeter(frameSource, videoFrameRate)

    private var lastUpdateCts: Long = -10_000_000_000L // Ensures the first status line is logged

    private var state : CoordinatorState = CoordinatorState.INITIALIZED

    internal val workerHandler: Handler
    private val mainHandler: Handler
    private val crashlytics: FirebaseCrashlytics

    /**
     * Getters
     */
    val isExporting: Boolean
        get() = forExport

    val isPlaying: Boolean
        get() = playing

    val audioLevel: Float
        get() = mixer.readPeak()

    // One buffer of the graph as 16-bit PCM: a sixtieth of a second.
    val frameBytes: Int
        get() = pipeline.framesPerBuffer * pipeline.channelCount * 2

    fun getChannelLevel(channel: Int): Float {
        return mixer.peakFor(channel)
    }

    /**
     * Only replaced inside the worker block of loadComposition.
     */
    var composition: MediaComp = EMPTY
        private set

    /**
     * Error ranges reported so far; cleared on seek and on composition load; new ones are appended
     * in doWork.
     */
    @Volatile
    var pendingErrors: List<ErrorRange> = listOf()

    /**
     * Gets RenderedCts
     */
    @Volatile
    var renderedCts: Long = 0L
        private set

    /**
     * Whether renderedCts has been rendered
     */
    private var hasRendered = false

    // Set while a flush is pending; stops waiting for tracks to become ready.
    @Volatile
    private var releasing = false

    /**
     * Target time for the next render; set by seeks, by seekAndWait, and from the reader clock
     * while playing.
     */
    private var requestedCts: Long = 0L
    /**
     * Written on the caller thread before the seek block runs; -1 means no seek was ever
     * requested, so flushTracks does not re-seek.
     */
    @Volatile
    private var seekCts: Long = -1L
    private var playing: Boolean = false
    /**
     * Set by dispatchRender; while it is 0 or more, doWork returns early until 30 ms have passed
     * since frameStartNanos.
     */
    private var pendingFrameCts: Long = -1L
    private var frameStartNanos: Long = -1L

    private val glContext = GLPBufferContext("mediacoord")

    /**
     * Export handshake set by seekAndWait: when present, it runs at render time instead of
     * dispatchRender and releases the waiting caller.
     */
    private var pendingAction: (() -> Unit)? = null

    internal var audioTrackCount = 0
    internal var videoTrackCount = 0


    private var sink: MediaDecoders.AudioSink? = null

    /**
     * Hook installed by seekAndWait, taking a frame time, a texture, its width and height, and a
     * queue that receives the pts handed back by the texture update.
     */
    internal var textureUpdateCallback: ((Long, SurfaceTexture?, Int, Int, LinkedBlockingQueue<Long>) -> Unit)? = null


    init {

        // workerHandler gets its own looper thread, which release later quits.
        val handlerThread = HandlerThread("surfaceTextureUpdateHandler")
        handlerThread.start()
        workerHandler = Handler(handlerThread.looper)

        mainHandler = Handler(Looper.getMainLooper())
        crashlytics = FirebaseCrashlytics.getInstance() // Initialize Crashlytics

        // Started last, so the handlers and Crashlytics are set before any worker callback runs.
        startWorker()
    }

    private fun dispatchRender() {
        // Renders while playing, or when the last seek target lies within a quarter frame of the
        // cts to render: at 3000 frames per hundred seconds (30 fps), 25e9/3000 is 8_333_333 ns, a
        // quarter of the 33_333_333 ns frame period.
        if (playing || abs(seekCts-renderedCts) < ( 25_000_000_000 / max(1, composition.framesPerHundredSeconds)) ) {
            logDebug { "dispatchRender" }
            pendingFrameCts = renderedCts
            frameStartNanos = getNowNanos()
            renderer?.renderFrameAtTime(renderedCts)
        } else {
            logDebug { "dispatchRender : Skip callback ; playing=$isPlaying ctsdiff=${abs(seekCts-renderedCts)} maxdiff=${( 25_000_000_000 / max(1, composition.framesPerHundredSeconds))}" }
        }
    }

    private fun createAudioTrack(track: TrackDescriptor): MediaTrack? {
        if (audioTrackCount >= maxAudioTracks) {
            return null
        }
        return AudioTrackHandle(track, this)
    }


    private fun createTrack(track: TrackDescriptor): MediaTrack? {
        logInfo { "Create worker for ${track}" }
        return when(track.kind) {
            TrackDescriptor.TrackKind.Audio -> createAudioTrack(track)
            TrackDescriptor.TrackKind.Video -> createVideoTrack(track)
        }
    }

    private fun createVideoTrack(track: TrackDescriptor): MediaTrack? {
        if (videoTrackCount >= maxVideoTracks) {
            return null
        }
        return VideoTrackWorker(track, this)
    }

    /**
     * Export only: blocks the calling thread until the coordinator has rendered the given frame,
     * running the texture updates for that frame on this thread in the meantime.
     */
    fun seekAndWait(frame: Int, updateTextureCache: ((Long, SurfaceTexture?, Int, Int) -> Long)) {
        check(isExporting)
        val queue = SynchronousQueue<() -> Boolean>()
        // Targets the middle of the frame: frame 10 at 3000 frames per hundred seconds gives (1e12
        // + 5e10) / 3000 = 350_000_000 ns, between the frame's 333.3 ms start and 366.7 ms end.
        val nanos = (frame.toLong() * 100_000_000_000L + 50_000_000_000L) / max(1, composition.framesPerHundredSeconds)
        logDebug { "AdvanceFrame($frame)=${nanos}ns" }
        runInWorker {
            logDebug { "AdvanceFrame-IN($frame)" }
            // An earlier pending action is fired before being replaced, so its waiting caller
            // is released.
            pendingAction?.invoke()
            requestedCts = nanos

            // The texture update runs on the caller's thread, whose GL context is current; the
            // decoder waits for the pts it hands back.
            textureUpdateCallback = { resultFrameTime, surfaceTexture, width, height, decodedPtsQueue ->
                try {
                    // Sends the work to the caller's take loop; the lambda returns false, so the
                    // caller keeps waiting for the render to finish.
                    queue.put {
                        decodedPtsQueue.put(updateTextureCache(resultFrameTime, surfaceTexture, width, height))
                        logDebug { "AdvanceFrame-RENDER DONE $frame" }
                        false
                    }
                } catch (e: Exception) {
                    logDebug { "AdvanceFrame-RENDER DONE $frame : throws $e" }
                }}

            pendingAction = {
                try {
                    logDebug { "AdvanceFrame-PENDING $frame" }
                    // Returning true ends the caller's wait loop.
                    queue.put { true }
                } catch(e: Exception) { /** Do nothing */; }
            }
            logDebug { "AdvanceFrame-OUT($frame)" }
        }

        // Wait that the work has been done by the coordinator
        var done: Boolean
        do {
            logDebug { "AdvanceFrame-WAIT($frame)" }
            // Texture updates hand back false and keep the caller waiting; the pending action fired
            // at render time hands back true. SynchronousQueue.put blocks the worker until this
            // take runs.
            done = queue.take().invoke() // Blocks until the coordinator has finished rendering the frame
            logDebug { "AdvanceFrame-DONE($frame)=$done" }
        } while (!done)
        logDebug { "advanceFrame-OUT($frame)" }
    }

    fun pause() {
        runInWorker {
            if (isPlaying) {
                crashlytics.setCustomKey("playing", false)
                playing = false
                pipeline.frameReader().pause()
                ThumbnailCache2.resumeQueue()
            }
        }
    }

    fun play() {
        runInWorker {
            if (!isPlaying) {
                playing = true
                crashlytics.setCustomKey("playing", true)
                SharedState.idCounter.set(4)
                ThumbnailCache2.drainQueue()
                SharedState.idCounter.set(5)
                pipeline.frameReader().seek(requestedCts / 1_000_000_000.0)
                SharedState.idCounter.set(6)
                pipeline.frameReader().play()
            }
        }
    }

    /**
     * Export only; the buffer must have room for one full buffer of PCM, for example 800 frames ×
     * 2 channels × 2 bytes = 3200 bytes, or BufferOverflowException is thrown before anything is
     * decoded.
     */
    fun readAudioInto(buffer: ByteBuffer): Long {
        check( isExporting )
        if (buffer.remaining() < frameBytes) {
            throw BufferOverflowException()
        }
        return (pipeline.frameReader() as FrameReader).decodeInto(buffer)
    }

    /**
     * Releases every track and clears the map, then seeks again to the last seek target so the
     * tracks are rebuilt.
     */
    fun flushTracks() {

        logDebug { "Release Texture Cache" }
        // Set on the caller thread so that a doWork pass waiting for readiness stops waiting
        // before this block runs; the block resets it.
        releasing = true

        // Stop existing tracks
        this.runInWorker {


            logDebug { "Release Texture Cache - Worker Thread" }
            releasing = false
            for (track in activeTracks.values) {
                track.release()
            }
            activeTracks.clear()
            // Forces a render on the next pass even if the cts has not changed.
            hasRendered = false
            if (seekCts >= 0) {
                seekTo(seekCts)
            }
        }
    }

    /**
     * Releases all tracks on the worker thread, then posts [onDone] to the main thread.
     */
    fun releaseTracksAsync(onDone: (() -> Unit)?) {

        this.runInWorker {
            for (track in activeTracks) {
                track.value.release()
            }
            activeTracks.clear()
            // onDone runs on the main thread, after all tracks are released.
            onDone?.let { mainHandler.post(onDone) }
        }
    }

    fun seekTo(cts: Long, resumeThumbnails: Boolean = false) {
        logVerbose { "SeekTo($cts)" }
        // Recorded even if the seek is later ignored, because dispatchRender and flushTracks use
        // it.
        seekCts = cts
        this.runInWorker {
            // While playing, the target comes from the reader clock, so a seek block does nothing.
            if (isPlaying) {
                // Seek request ignored as playing
                logDebug { "Cannot seekTo($cts) : busy playing" }
                return@runInWorker
            }
            pendingErrors = listOf()
            logDebug { "seekTo-IN($cts)" }
            // The reader takes seconds: 1_500_000_000 ns becomes 1.5.
            pipeline.frameReader().seek(cts / 1_000_000_000.0)
            requestedCts = cts
            if( resumeThumbnails ) {
                ThumbnailCache2.resumeQueue()
            }
        }
    }


    fun loadComposition(newComp: MediaComp) {
        this.runInWorker {
            pendingErrors = listOf()

            // telemetry
            val stats = summaryOf(newComp)
            logDebug { "Comp Composition Loaded Peak $stats $newComp" }
            logToCrashlytics("loaded new comp; peakUsage=$stats")

            // Keeps session-wide peaks of simultaneous video and audio use, which are also sent as
            // Crashlytics keys.
            ActiveThreads.maxVideo = max(ActiveThreads.maxVideo, stats.peakVideo)
            ActiveThreads.maxAudio = max(ActiveThreads.maxAudio, stats.peakAudio)

            crashlytics.setCustomKey("sessionMaxVideo", ActiveThreads.maxVideo )
            crashlytics.setCustomKey("sessionMaxAudio", ActiveThreads.maxAudio )

            // Release the tracks whose descriptor changed in the new composition.
            for ((trackId, readyTrack) in activeTracks) {
                val newTrack = newComp.tracks.find { track -> track.id == trackId }
                // A track missing from the new composition compares against null, so it is
                // released too; tracks with an equal descriptor keep running.
                if( readyTrack.track != newTrack) {
                    logDebug { "release track $trackId : desc=$readyTrack new=$newTrack" }
                    readyTrack.release()
                }
            }

            // Update pending composition !
            composition = newComp
            // Makes the next pass render even at the same cts, because the new composition may
            // draw differently.
            hasRendered = false
        }
    }

    override fun doWork() {
        this.state = CoordinatorState.WORKING
        // Outside export, a pass does nothing while the export lock is held.
        if (!forExport && isExportLocked()) {
            return
        }

        // Check: render of last frame done ?
        if (pendingFrameCts >= 0) {
            // 30_000_000 ns = 30 ms: a frame that has not finished by then no longer holds off new
            // work.
            if (getNowNanos() - frameStartNanos > 30_000_000) {
                pendingFrameCts = -1 // waited too long for the last frame
            } else {
                logVerbose { "Worker-out-a" }
                this.state = CoordinatorState.IDLE
                return
            }
        }

        if (playing) {
            val cts =  (pipeline.frameReader().currentTime * 1_000_000_000).toLong()
            val ctsFrame = composition.framesPerHundredSeconds
            // Snaps the reader clock to the middle of its frame: at 3000 frames per hundred
            // seconds, cts 1_000_000_000 gives frame 30, so requestedCts = (3e12 + 5e10) / 3000 =
            // 1_016_666_666.
            val ctsFrameNow = ((cts * ctsFrame) / 100_000_000_000L).toInt()

            requestedCts = ((ctsFrameNow * 100_000_000_000L)+ 50_000_000_000L) / max(1, ctsFrame)
        } else if (forExport) {
            allowSleepFor(50_000)
        } else {
            allowSleepUntilCommand()
        }

        // Logs the status at most once per 0.5 s of cts change, as milliseconds with three
        // decimals: 1_016_666_666 prints as 1016.666.
        if (abs(requestedCts - lastUpdateCts) > 500_000_000) {
            lastUpdateCts = requestedCts
            logInfo { "Status=${if (isPlaying) "PLAY" else "PAUSE"} cts=${requestedCts / 1_000_000}.${(requestedCts%1000000/1000).toString().padStart(3,'0')}" }
        }

        val deadTracks = arrayListOf<Long>()
        for (pair in activeTracks) {
            val id = pair.key
            val track = pair.value
            track.setPosition(requestedCts)
            val savedState = state
            // The work state shows the kind of track being advanced; it is restored after the
            // track's errors are handled.
            state = when(track.track.kind) {
                TrackDescriptor.TrackKind.Audio -> CoordinatorState.AUDIO_WORK
                TrackDescriptor.TrackKind.Video -> CoordinatorState.VIDEO_WORK
            }
            track.advance()

            var newErrors: List<ErrorRange>? = null
            for( err in track.errors ) {
                // Add error to list
                if( pendingErrors.none { old -> old.start == err.start && old.id == err.id } ) {
                    var newErr = err
                    if( err.end < 0 ) {
                        newErr = err.copy( end=requestedCts )
                    }
                    pendingErrors += newErr
                    if( newErrors == null ) {
                        newErrors = listOf()
                    }
                    newErrors += newErr
                }
            }

            // The renderer gets the full list and the entries added by this track.
            if( !newErrors.isNullOrEmpty() ) {
                renderer?.notifyErrors(pendingErrors, newErrors)
            }


            state = savedState
            if (!track.isAlive) {
                deadTracks += id
            }
        }

        // Dead tracks are removed after the loop, not while iterating over the map.
        for (deadId in deadTracks) {
            activeTracks.remove(deadId)
        }

        val lookahead = if (forExport) 0 else lookaheadNanos
        // A track wakes when startNs - lookahead <= requestedCts < endNs: a track from 10 s to 20
        // s is created from 9.5 s in preview, or from 10 s in export.
        val wakeTracks = composition.tracks.filter { track -> requestedCts >= track.startNs - lookahead && requestedCts < track.endNs }
        // Tracks are created in order of start time; ids already in the map are skipped.
        for (track in wakeTracks.sortedBy { track -> track.startNs }) {
            if (activeTracks.containsKey(track.id)) {
                continue
            }
            // When a stop has been requested, no new tracks are created.
            if (stopWorkerRequested) {
                continue
            }
            cancelSleep()

            logInfo { "Wake up track: ${track}" }
            var createState : CoordinatorState = when(track.kind) {
                TrackDescriptor.TrackKind.Audio -> CoordinatorState.MAKE_AUDIO_TRACK
                TrackDescriptor.TrackKind.Video -> CoordinatorState.MAKE_VIDEO_TRACK
            }
            var savedState = this.state
            this.state = createState
            val newTrack : MediaTrack? = createTrack(track)
            if (newTrack != null) {
                newTrack.setPosition(requestedCts)
                val workState = when(newTrack.track.kind) {
                    TrackDescriptor.TrackKind.Audio -> CoordinatorState.AUDIO_WORK
                    TrackDescriptor.TrackKind.Video -> CoordinatorState.VIDEO_WORK
                }
                val createdState = this.state
                this.state = workState
                // The first advance happens right after creation at the target position; a track
                // that is not alive afterwards is dropped and is not stored.
                newTrack.advance()
                this.state = createdState
                logInfo { "Woke up track: ${track} -> $newTrack" }
                if (newTrack.isAlive) {
                    activeTracks[track.id] = newTrack
                }
            }
            this.state = savedState
        }


        // By now we should have at least the requested requestedCts on track.
        if (((requestedCts != renderedCts) || !hasRendered || pendingAction != null) && !stopWorkerRequested) {
            logDebug { "Prepare to render requestedCts=$requestedCts (previous cts was: $renderedCts)" }

            cancelSleep()

            // Keeps advancing the tracks that are not ready, with 0.5 ms sleeps (0 ms plus 500_000
            // ns) in between, until all are ready, a stop or flush is requested, the sleep is
            // interrupted, or the timeout check breaks out.
            while (!activeTracks.values.all { track -> track.isReady } && !stopWorkerRequested && !releasing) {
                val timeout = if( forExport ) exportTimeoutNanos else preloadTimeoutNanos
                if ((System.nanoTime() - getNowNanos()) > timeout) {
                    logWarningLazy { "Timeout waiting for tracks to get ready" }
                    break
                }
                try {
                    val savedState = state
                    state = CoordinatorState.SLEEP_FOR_READY
                    Thread.sleep(0, 500_000)
                    state = savedState
                } catch (e: InterruptedException) {
                    // Interrupted while sleeping
                    logDebug { "Interrupted worker.sleep" }
                    // An interrupt ends the wait and the frame is rendered with whatever is ready.
                    break
                }
                for (track in activeTracks.values) {
                    if (!track.isReady && !stopWorkerRequested) {
                        val savedState = state
                        state = when(track.track.kind) {
                            TrackDescriptor.TrackKind.Audio -> CoordinatorState.AUDIO_WORK_FOR_READY
                            TrackDescriptor.TrackKind.Video -> CoordinatorState.VIDEO_WORK_FOR_READY
                        }
                        logVerbose { "Starting track: ${track}" }
                        track.advance()
                        state = savedState
                    }
                }

            }

            if (!stopWorkerRequested) {
                logDebug { "Ready to render cts=${requestedCts}" }
                renderedCts = requestedCts
                val savedState = state
                state = CoordinatorState.RENDER
                // The pending action is cleared before it runs, so each seekAndWait call is
                // released only once.
                pendingAction?.let {
                    pendingAction = null
                    it.invoke()
                } ?: run {
                    dispatchRender()
                }
                state = savedState
                hasRendered = true
            }
        }

        state = CoordinatorState.IDLE
        logVerbose { "Worker-out" }
    }

    override fun onStart() {
        state = CoordinatorState.STARTED
        // Export pulls audio through a decoder listener; preview drives an audio sink that plays
        // at volume 0.0 while still feeding the level meter.
        if (isExporting) {
            val sink = pipeline.decoderListener()
            sink.attach(mixer)
            this.sink = sink
        } else {
            val sink = pipeline.audioSink()
            sink.attach(mixer)
            sink.play()
            sink.setVolume(0.0)
            this.sink = sink
        }

        // The pbuffer GL context stays current from here until onStop releases it.
        glContext.makeCurrent()
    }

    override fun onStop() {
        logDebug { "MediaCoord: STOP IN" }
        crashlytics.setCustomKey("playing", false)
        state = CoordinatorState.STOPPING
        // Tracks are released before the pipeline and the GL context they may use.
        for (track in activeTracks.values) {
            track.release()
        }
        activeTracks.clear()
        pipeline.release()

        glContext.release()
        state = CoordinatorState.RELEASED
        logDebug { "MediaCoord: STOP OUT" }
    }

    /**
     * Releases the MediaCoordinator
     */
    fun release() {
        logDebug { "MediaCoord: Release [state=${state}] IN" }
        // Stops the worker first, then quits the looper thread created in init.
        stopWorkerThreadSync()
        workerHandler.looper.quitSafely()
        logDebug { "MediaCoord: Release [state=${state}] OUT" }
    }


}
