/*
 * Runs one scene preview on its own render thread, which owns the GL context and texture cache and
 * takes every GL task from one queue. Callers and the media coordinator ask for a frame through
 * seek or renderFrameAtTime, which set pendingRenderFrame and wake the loop with an empty task.
 * The loop draws a pending frame once each visible video layer has a decoded texture or a media
 * error, and the decoder's latch and release callbacks run through the same queue. release stops
 * the coordinator first, then ends the loop, which closes the cache on its own thread.
 */
package com.prinovo.app.motion.scene

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import app.core.ContextProvider
import app.gl.render.NullRenderTarget
import app.gl.render.TextureCache
import app.media.ErrorRange
import app.media.MediaCoordinator
import app.net.logDebug
import com.prinovo.gl.GLContext
import com.prinovo.gl.PixelFormat
import com.prinovo.gl.ShaderSourceLoader
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * Plays a scene into [surface]. Its render thread draws the frame asked for (by [seek], or by the
 * media coordinator while playing) once the video frames that frame shows have been decoded.
 */
class ScenePlayer(context: Context, val contextTag: String) : SceneRenderer {
    private val contentResolver = ContextProvider(context.applicationContext)
    /**
     * Used only on the render thread: renderFrame makes it current there and the texture callbacks
     * acquire and release surface textures through it.
     */
    val gctx = GLContext(contextTag, ShaderSourceLoader(context.applicationContext.assets, "shaders"))
    /**
     * Closed only by tasks on the render thread, by clearTexCaches or when the loop ends.
     */
    private val textureCache = TextureCache(gctx, PixelFormat.RGBA8888)

    /**
     * Written only inside a render task in onSceneChange but read through scene from caller
     * threads, so it is volatile.
     */
    @Volatile
    var sceneHolderState = SceneHolderState(EMPTY_SCENE)
        private set
    val scene: Scene get() = sceneHolderState.scene

    var surface: Surface? by SurfaceObserver(null, this)
    /** The surface the render thread draws on; set on that thread. */
    internal var renderThreadSurface: Surface? = null

    /** The frame waiting to be drawn, -1 for none. */
    @Volatile
    var pendingRenderFrame = -1
        private set
    @Volatile
    var didRender = false
        private set
    /** The frame last drawn, -1 before the first. */
    @Volatile
    var renderedFrame = -1
        private set
    /** The errors of the media tracks, as the coordinator last told them. */
    @Volatile
    var mediaErrors: List<ErrorRange> = emptyList()
        private set

    val isPlaying: Boolean get() = mediaCoord.isPlaying

    /**
     * Time of the latest frame request, so renderFrame can measure request-to-swap time.
     */
    private var requestNanos = 0L
    /**
     * Each task runs on the render thread before any pending draw; an empty lambda only wakes the
     * poll so the loop checks pendingRenderFrame again.
     */
    private val tasks = LinkedBlockingQueue<() -> Unit>()
    @Volatile
    private var running = true
    /**
     * Starts while the constructor runs; gctx, textureCache, tasks and running are declared above
     * it, so they are already set when the loop reads them.
     */
    private val renderThread = thread(name = "ScenePlayer-$contextTag") { renderLoop() }
    // Made last: its worker calls back as soon as it runs.
    val mediaCoord = MediaCoordinator(contentResolver, this)

    init {
        scenePlayers.add(WeakReference(this))
    }

    fun runInRenderer(task: () -> Unit) {
        tasks.put(task)
    }

    fun onSceneChange(state: SceneHolderState) {
        logDebug(SceneChangeLog)
        runInRenderer {
            logDebug(RenderThreadSceneChangeLog)
            val old = sceneHolderState
            sceneHolderState = state
            // A new composition is loaded only when the scene itself differs, so a change of
            // selection or edit environment alone just redraws.
            if (old.scene != state.scene) mediaCoord.loadComposition(makeMediaComp(state.scene, contentResolver))
            reRenderCurrentFrame()
        }
    }

    /** Moves to [frame]; [force] draws it without waiting for its video frames. */
    fun seek(frame: Int, force: Boolean = false) {
        logDebug(SeekLog(frame))
        // The coordinator seeks on the caller's thread right away; only the decision to draw waits
        // for the render thread.
        mediaCoord.seekTo(frameToNanos(frame))
        runInRenderer {
            // When stalled, nothing is requested here and pendingRenderFrame keeps its earlier
            // value.
            if (force || hasAllTexturesForFrame(frame)) {
                logDebug(SeekAdvancedLog(this, frame))
                requestFrame(frame)
            } else {
                logDebug(SeekStalledLog(this, frame))
            }
        }
    }

    fun play() = mediaCoord.play()

    fun pause() = mediaCoord.pause()

    fun reRenderCurrentFrame() {
        logDebug(ReRenderLog)
        // Does nothing while a frame is already pending; before the first draw renderedFrame is
        // -1, so frame 0 is asked for.
        if (pendingRenderFrame < 0) requestFrame(max(0, renderedFrame))
    }

    /** Draws again after the media was held, as while an export ran. */
    fun forceRedraw() {
        mediaCoord.flushTracks()
        runInRenderer(task = RequestRerenderTask(this))
    }

    fun clearTexCaches() {
        runInRenderer {
            textureCache.close()
            logDebug(TexCacheClearedLog(this))
        }
    }

    private fun requestFrame(frame: Int) {
        logDebug(RenderFramePendingLog(this, frame))
        requestNanos = System.nanoTime()
        pendingRenderFrame = frame
        // offer on this unbounded queue always succeeds, and the empty task wakes a loop sleeping
        // in its 100 ms poll.
        tasks.offer {}
    }

    /**
     * Aims at the middle of the frame: frame 3 at 3000 gives (300e9 + 50e9) / 3000 = 116,666,666
     * ns, between 100 ms and 133.3 ms; max(1, …) avoids dividing by zero.
     */
    private fun frameToNanos(frame: Int): Long =
        (frame * 100_000_000_000L + 50_000_000_000L) / max(1, scene.framesPerHundredSeconds)

    /** Whether the decoded frame of every video layer showing at [frame] is at hand. */
    private fun hasAllTexturesForFrame(frame: Int): Boolean {
        logDebug(FrameCheckLog(frame))
        // Scene time in milliseconds: frame 95 at 3000 is 95 * 100000 / 3000 = 3166.
        val time = (frame * 100_000L / max(1, scene.framesPerHundredSeconds)).toInt()
        return scene.elements.filter { it.fillVideo != null && !it.hidden && time >= it.startTime && time < it.endTime }.all { el ->
            val mediaTime = time - el.startTime + el.inTime
            val adjMediaTime = (mediaTime * el.speedFactor).toLong()
            val mediaFrame = (adjMediaTime * scene.framesPerHundredSeconds / 100_000L).toInt()
            logDebug(MediaTimeLog(mediaTime, adjMediaTime, mediaFrame))
            // The media frame worked out above is only logged; a layer counts as ready with any
            // cached frame for its id or an error for it, and with no such layers all returns
            // true.
            textureCache.ptsFrameOf(el.id) != null || mediaErrors.any { it.id == el.id }
        }
    }

    private fun renderLoop() {
        val sleepTime = Ref.LongRef()
        while (running) {
            val frame = pendingRenderFrame
            val texturesAvailable = frame >= 0 && hasAllTexturesForFrame(frame)
            val willRender = frame >= 0 && gctx.isInitialized && texturesAvailable
            // Polls without waiting when a draw is ready, so a queued task still runs first;
            // otherwise sleeps up to 100 ms.
            sleepTime.element = if (willRender) 0L else 100L
            logDebug(RenderThreadSleepLog(sleepTime, this, texturesAvailable))
            val task = tasks.poll(sleepTime.element, TimeUnit.MILLISECONDS)
            if (task != null) {
                task()
            } else if (willRender) {
                renderFrame(frame)
            }
        }
        textureCache.close()
        gctx.currentTarget = NullRenderTarget
        logDebug(PlayerThreadExitLog)
    }

    private fun renderFrame(frame: Int) {
        logDebug(RenderFrameLog(frame))
        val start = System.nanoTime()
        gctx.makeCurrent()
        textureCache.prepareFrame()
        textureCache.frameIndex = frame
        gctx.resetUsedRecyclables()
        synchronized(GlobalSceneRenderLock) {
            scene.renderWithGpu(contentResolver, frame, scene.width, scene.height, gctx.viewportWidth, gctx.viewportHeight,
                gctx, textureCache, RenderMode.PREVIEW, sceneHolderState.selection, 0, sceneHolderState.editEnv)
        }
        gctx.sweepRecyclables()
        gctx.swapBuffers()
        // Cleared only if no newer frame was asked for from another thread while drawing.
        if (pendingRenderFrame == frame) pendingRenderFrame = -1
        renderedFrame = frame
        didRender = true
        val end = System.nanoTime()
        scenePlayer_lastFrameRenderDuration = end - start
        scenePlayer_lastFrameRequestDuration = end - requestNanos
        // Moving average weighting the new sample 1/8: an average of 8 ms and a 16 ms frame give 9
        // ms.
        scenePlayer_averageFrameRenderDuration = (scenePlayer_averageFrameRenderDuration * 7 + scenePlayer_lastFrameRenderDuration) / 8
        scenePlayer_averageFrameRequestDuration = (scenePlayer_averageFrameRequestDuration * 7 + scenePlayer_lastFrameRequestDuration) / 8
        scenePlayer_totalFrameRenderCount++
    }

    override fun renderFrameAtTime(time: Long) {
        // Nanoseconds to frame: 1e9 ns at 3000 gives 1e9 * 3000 / 1e11 = 30.
        requestFrame((time * scene.framesPerHundredSeconds / 100_000_000_000L).toInt())
    }

    override fun notifyErrors(errors: List<ErrorRange>, newErrors: List<ErrorRange>) {
        mediaErrors = errors
        logDebug { "media errors: $newErrors" }
    }

    /** Latches the decoded frame on the render thread and hands its time back to the decoder. */
    override fun updateTextureCache(trackId: Long, surfaceTexture: SurfaceTexture, width: Int, height: Int, decodedPtsQueue: LinkedBlockingQueue<Long>) {
        runInRenderer {
            logDebug(TextureCacheInLog(trackId))
            if (!gctx.isInitialized) {
                // Without a GL context the timestamp is still handed back, so the decoder is not
                // held waiting for it.
                decodedPtsQueue.put(surfaceTexture.timestamp)
                return@runInRenderer
            }
            val frame = gctx.acquireSurfaceTexture(surfaceTexture, width, height)
            frame.updateTexImage()
            // Milliseconds to frame: 1000 ms at 3000 gives 1000 * 3000 / 100000 = 30.
            val ptsFrame = (frame.timestampNanos / 1_000_000L * scene.framesPerHundredSeconds / 100_000L).toInt()
            nestedElementById(scene, trackId)?.fillVideo?.let { textureCache.updateTextureCache(it, trackId, ptsFrame, frame) }
            decodedPtsQueue.put(frame.timestampNanos)
            logDebug(TextureCacheOutLog(trackId, ptsFrame))
        }
    }

    override fun releaseFromTextureCacheSync(trackId: Long, surfaceTexture: SurfaceTexture) {
        logDebug(ReleaseTextureInLog(trackId))
        val done = CountDownLatch(1)
        runInRenderer {
            textureCache.remove(trackId)
            gctx.releaseSurfaceTexture(surfaceTexture)?.let { logDebug(ReleaseTextureOutLog(trackId, it)) }
            done.countDown()
        }
        // Waits at most one second for the render thread to drop the texture, then returns either
        // way.
        done.await(1, TimeUnit.SECONDS)
    }

    fun release() {
        logDebug(ReleaseInLog)
        scenePlayers.removeAll(PlayerOwnerFilter(this))
        mediaCoord.release()
        // Set only after the coordinator is released, so no decoder callback queues work for a
        // loop that has already stopped.
        running = false
        tasks.offer {}
        // Waits up to 2 seconds; a thread still alive after that is only logged.
        renderThread.join(2000)
        if (renderThread.isAlive) logDebug(ReleaseTimeoutLog)
        logDebug(ReleaseOutLog)
    }
}
