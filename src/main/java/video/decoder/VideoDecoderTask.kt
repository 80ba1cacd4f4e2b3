/*
 * Decodes one video track of a Demuxer with a MediaCodec that renders onto the given Surface,
 * driven by an AsyncWorker loop started at construction. onStart picks the first video track that
 * has a decoder name, then creates, configures and starts the codec, trying alternate decoders and
 * a second configure before giving up. Each doWork feeds at most one sample from the reader and
 * moves at most one decoded output index into decodedFrames. requestFrame runs a block on the
 * worker that renders queued frames up to the requested time or flushes the codec for a seek, then
 * polls ptsQueue, which nothing in this class fills. Any setup or runtime failure is kept in
 * codecError or fatalError, and both doWork and requestFrame then return early.
 */
package video.decoder

import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.view.Surface
import app.collections.LongSortedSet
import app.net.logInfo
import app.net.logToCrashlytics
import app.net.logWarning
import app.net.logWarningLazy
import com.prinovo.mediacore.naxyasync.AsyncWorker
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import media.codec.Demuxer
import media.codec.EndOfStream
import media.codec.Sample
import media.codec.clearFrameRate
import media.codec.getLevel
import media.codec.getProfile
import videocodec.VideoCodecRegistry

/**
 * requestFrame seeks instead of decoding forward when the request is more than this many
 * microseconds past the last rendered frame and input has not reached its end.
 */
private const val FRAME_REQUEST_MAX_REUSE_US = 6_000_000L

/**
 * The init block comes after every property initialiser, and Kotlin runs them in declaration
 * order, so all queues and fields exist before startWorker is called.
 */
class VideoDecoderTask(
    private val tag: String,
    val extractor: Demuxer,
    val uri: Uri,
    private val surface: Surface,
    private val startUs: Long,
    private val endUs: Long,
    private val loopStartUs: Long,
    private val loopEndUs: Long,
    private val loop: Boolean,
    private val playbackRate: Float,
    timeStamp: Long
) : AsyncWorker(10_000_000L) {
    /**
     * Both lateinit fields are set in onStart; if codec creation fails there, the reader stays
     * unset, and doWork never reaches it because codecError is checked first.
     */
    private lateinit var videoCodec: MediaCodec
    private lateinit var reader: Demuxer.SampleReader

    /**
     * Set when the reader returns EndOfStream and cleared by a flush in requestFrame; while set,
     * doWork queues no more input.
     */
    private var inputEos: Boolean = false
    /**
     * True when the previous doWork dequeued an input or output buffer, which makes the next
     * dequeue calls use a zero timeout.
     */
    private var inputQueued: Boolean = false
    /**
     * codecError holds failures from codec creation, configure or start, and fatalError holds
     * runtime IllegalStateExceptions; onStop skips stop() only when codecError is set.
     */
    @Volatile var codecError: Exception? = null; private set
    @Volatile var fatalError: Throwable? = null; private set

    /**
     * width and height read this lazily, so reading them before onStart has set it throws
     * UninitializedPropertyAccessException.
     */
    @Volatile private lateinit var videoTrack: Demuxer.Track.Video

    /**
     * Checked by the wait loop in requestFrame so that release can end a pending wait.
     */
    @Volatile
    private var released: Boolean = false

    /**
     * -1 means no frame yet; lastFramePts is updated by every releaseOutput, while lastReleasedPts
     * is updated only when a frame is rendered.
     */
    private var lastFramePts = -1L
    private var lastReleasedPts: Long = -1L
    /**
     * Keeps a repeated request for the same time from flushing the codec again while it decodes
     * toward that time.
     */
    private var lastSeekTarget = -1L
    /**
     * Set only once, from the first decoded frame, and then used as a lower bound for every
     * requested time.
     */
    private var lastRenderedPts = -1L
    private var avgLagFrames = 0

    /**
     * Reused by every dequeueOutputBuffer call and read right after it, before the next call.
     */
    private val bufferInfo = MediaCodec.BufferInfo()

    /**
     * Holds a codec output buffer index with its presentation time; setSize and setFlags keep
     * nothing.
     */
    private class FrameSlot {
        var index: Int = 0; var ptsUs: Long = 0L
        fun setSize(size: Int) {
            // not stored
        }
        fun setFlags(flags: Int) {
            // not stored
        }
    }

    /**
     * Output buffers that have been dequeued but not yet released, in dequeue order; slots go to
     * freeSlots after release or flush for reuse.
     */
    private val decodedFrames = ArrayDeque<FrameSlot>()
    private val freeSlots = ArrayDeque<FrameSlot>()
    val ptsQueue = LinkedBlockingQueue<Long>()

    /**
     * Render timestamps in nanoseconds released during the current requestFrame block, cleared at
     * its start.
     */
    private val pendingPts = ArrayList<Long>()

    val width: Int by lazy { videoTrack.width }
    val height: Int by lazy { videoTrack.height }


    init {
        startWorker()
    }

    /**
     * Returns the presentation time of the frame now shown, -1 when no frame was decided (a seek
     * was started or nothing matched), or timeUs when an error is stored; the caller waits at most
     * 1.5 s for the worker.
     */
    fun requestFrame(timeUs: Long, frameDurationUs: Long): Long {
        var resultPts = -1L

        val latch = CountDownLatch(1)

        if (runInWorker {
            if ((codecError != null) || (fatalError != null)) {
                resultPts = timeUs; latch.countDown(); return@runInWorker
            }

            if (lastRenderedPts == -1L && decodedFrames.isNotEmpty()) { lastRenderedPts = peekFirstPts()!! }
            // For example, a request of 500000 after a first frame at 1000000 is treated as
            // 1000000.
            val requestedTimeUs = max(timeUs, lastRenderedPts)
            val behindUs = requestedTimeUs - lastReleasedPts
            // Divides microseconds by 1000; a lag of 100000 µs gives 100, and avgLagFrames of 40
            // becomes (40 + 100) / 2 = 70.
            val behindFrames = (behindUs / 1000L).toInt()
            avgLagFrames = (avgLagFrames + behindFrames) / 2

            // exponential moving average of the lag
            VideoDecoderStats.frameLagAverage().let {
                var d: Double
                do {
                    // The candidate moves a tenth of the way toward behindFrames. For example, 20
                    // with a lag of 30 gives 21. The loop repeats until compareAndSet accepts it.
                    d = it.get()
                } while (!it.compareAndSet(d, d - d / 10.0 + behindFrames / 10.0))
            }

            pendingPts.clear()

            // if playing normally
            if (lastReleasedPts >= 0) {
                // the last released frame is still current if the next decoded frame is ahead of the requested time
                if (lastReleasedPts <= requestedTimeUs && (peekFirstPts() ?: 0L) > requestedTimeUs) {
                    // For example, last rendered 1000000, next queued 1040000, request 1020000:
                    // the shown frame is still current and nothing is released. An empty queue
                    // counts as 0, so a non-negative request never takes this branch.
                    resultPts = lastReleasedPts
                } else {
                    // catch up by rendering queued frames up to the requested time
                    var mayDrop = false
                    // The first frame at or before the request is always rendered; after that, the
                    // loop stops at a frame less than 20 ms behind. With a request of 1000000 and
                    // queued frames 900000, 950000 and 990000, it renders the first two and keeps
                    // 990000.
                    while(decodedFrames.isNotEmpty()) {
                        if(peekFirstPts()!! > requestedTimeUs) break
                        val behind = requestedTimeUs - peekFirstPts()!!
                        if (behind / 1000L < 20L && mayDrop) {
                            break
                        }

                        if(behind > 100_000L) {
                            decodedFrames.size
                        }
                        releaseOutput(true)
                        mayDrop = true
                    }

                    if(lastReleasedPts <= requestedTimeUs && (peekFirstPts() ?: 0L) > requestedTimeUs) {
                        resultPts = lastFramePts
                    }
                    else if(lastReleasedPts > requestedTimeUs || (requestedTimeUs - lastReleasedPts > FRAME_REQUEST_MAX_REUSE_US && !inputEos)) {
                        if (lastSeekTarget != requestedTimeUs) {
                            // Passes the target, clamped to 0, to extractor.convertToDeviceTime
                            // before flushing.
                            extractor.convertToDeviceTime(max(0L, requestedTimeUs))
                            try {
                                // A flush invalidates every output index the codec has handed out,
                                // so the queued slots are recycled without releaseOutputBuffer.
                                videoCodec.flush()
                            } catch (e: IllegalStateException) {
                                fatalError = e
                                resultPts = timeUs; latch.countDown(); return@runInWorker
                            }
                            inputEos = false
                            freeSlots.addAll(decodedFrames); decodedFrames.clear()
                            lastSeekTarget = requestedTimeUs
                            pendingPts.clear()
                        }

                    } else if(inputEos) {
                        resultPts = lastFramePts
                    }
                }
            } else {
                // if not playing yet (still loading) release a buffered frame
                releaseOutput(true)
            }
            // Once a frame is reported, a later request for the same time may seek again.
            if(resultPts >= 0L) { lastSeekTarget = -1L }

            var backpressureCycles = 0
            // Waits in 100 ms polls for rendered timestamps; 50 empty polls, about 5 s, end the
            // wait.
            while(pendingPts.isNotEmpty() && lastFramePts !in pendingPts && !released) {
                val pts = ptsQueue.poll(100L, TimeUnit.MILLISECONDS)
                if(pts != null) {
                    // At end of stream the last matching entry is used, otherwise the first; that
                    // entry and all before it are removed, so pending [a, b, c] with b polled
                    // leaves [c].
                    val idx = if(inputEos) pendingPts.lastIndexOf(pts) else pendingPts.indexOf(pts)
                    if(idx >= 0) {
                        (0..idx).forEach { i -> pendingPts.removeFirst() }
                    } else {
                        logWarningLazy { "requestFrame(worker) decoded texture pts not found in pending update list (${pts} !in ${pendingPts.joinToString(",")})" }
                    }

                } else {
                    backpressureCycles++
                    if(backpressureCycles >= 50) {
                        logWarningLazy { "requestFrame(worker) TIMEOUT($backpressureCycles) Waiting for Surface Textute Update; size=${pendingPts.size} (${pendingPts.joinToString(",")})" }
                        break
                    }

                    logInfo { "requestFrame(worker) is taking an unusually long time ($backpressureCycles) Waiting for Surface Textute Update; size=${pendingPts.size} (${pendingPts.joinToString(",")})" }
                }
            }

            latch.countDown()
        }) {
            latch.await(1500L, TimeUnit.MILLISECONDS)
        }

        return resultPts
    }

    /**
     * Returns false when nothing is queued. A rendered frame gets its timestamp in nanoseconds, so
     * pts 40000 µs becomes 40000000, which is also added to pendingPts.
     */
    private fun releaseOutput(render: Boolean): Boolean {
        val slot = decodedFrames.pollFirst() ?: return false
        lastFramePts = slot.ptsUs
        if(render) {
            lastReleasedPts = slot.ptsUs
            val expectedRenderPts = slot.ptsUs * 1000
            videoCodec.releaseOutputBuffer(slot.index, expectedRenderPts)
            pendingPts += expectedRenderPts
        } else {
            videoCodec.releaseOutputBuffer(slot.index, false)
        }
        freeSlots.addLast(slot)
        return true
    }

    /**
     * One iteration queues at most one input sample and takes at most one output buffer.
     */
    override fun doWork() {
        if(codecError != null || fatalError != null) return

        // After progress, both dequeues poll without waiting; otherwise each waits up to 4000 µs.
        val timeoutUs = if(inputQueued) 0L else 4 * 1000L
        inputQueued = false

        if (!inputEos) {
            val inputBufferIndex = try {
                videoCodec.dequeueInputBuffer(timeoutUs)
            } catch (e: IllegalStateException) {
                logWarning("dequeueInputBuffer failed", e)
                logToCrashlytics("ISE during dequeue input buffer. video decoder task init: ${videoTrack.width}x${videoTrack.height} cf=${videoTrack.colorFormat} decoder=${videoTrack.decoderName} mime=${videoTrack.mime} max=${videoTrack.maxInputSize} level=${getLevel(videoTrack.mediaFormat)} profile=${getProfile(videoTrack.mediaFormat)}")
                FirebaseCrashlytics.getInstance().recordException(e)
                fatalError = e
                return
            }
            if (inputBufferIndex >= 0) {
                cancelSleep()
                inputQueued = true
                val inputBuffer = videoCodec.getInputBuffer(inputBufferIndex)
                if (inputBuffer != null) {
                    val sampleData = reader.read(inputBuffer)
                    when {
                        sampleData is Sample -> {
                            // Records each queued sample time per uri in a shared stats map,
                            // locked on the map itself.
                            synchronized(VideoDecoderStats.decodedPtsByUri()) { VideoDecoderStats.decodedPtsByUri().getOrPut(uri) { LongSortedSet() }.also { it.add(sampleData.ptsUs) } }
                            videoCodec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.limit(), sampleData.ptsUs, 0)

                        }
                        sampleData is EndOfStream -> {
                            // End of stream is signalled with an empty buffer at time 0.
                            videoCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputEos = true
                        }
                    }
                }
            }
        }

        val outputBufferIndex = try {
            videoCodec.dequeueOutputBuffer(bufferInfo, timeoutUs)
        } catch(e: IllegalStateException) {
            logWarning("dequeueOutputBuffer failed", e)
            logToCrashlytics("ISE during dequeue output buffer. video decoder task init: ${videoTrack.width}x${videoTrack.height} cf=${videoTrack.colorFormat} decoder=${videoTrack.decoderName} mime=${videoTrack.mime} max=${videoTrack.maxInputSize} level=${getLevel(videoTrack.mediaFormat)} profile=${getProfile(videoTrack.mediaFormat)}")
            FirebaseCrashlytics.getInstance().recordException(e)
            fatalError = e
            return
        }
        // Negative results, such as try-again or format-changed codes, are ignored here.
        if (outputBufferIndex >= 0) {
            cancelSleep()
            inputQueued = true
            val slot = freeSlots.pollFirst() ?: FrameSlot()
            slot.index = outputBufferIndex
            slot.ptsUs = bufferInfo.presentationTimeUs
            slot.setSize(bufferInfo.size)
            slot.setFlags(bufferInfo.flags)
            decodedFrames.addLast(slot)
        }

    }

    override fun onStart() {
        logInfo { "Video decoder task : onStart" }
        // The frame rate is cleared on the format of every track, not only the chosen one.
        extractor.tracks.forEach { track ->
            track.mediaFormat.clearFrameRate()
        }
        videoTrack = extractor.tracks.filterIsInstance<Demuxer.Track.Video>().firstOrNull { it.decoderName != null } ?: error("No valid tracks in extractor")
        try {
            videoCodec = MediaCodec.createByCodecName(videoTrack.decoderName!!)
        } catch(e: Exception) {
            when(e) {
                is MediaCodec.CodecException, is IllegalArgumentException, is IllegalStateException -> {
                    // Alternates are tried in order, leaving out the decoder that just failed and
                    // any null names.
                    val restAltDecoders = videoTrack.alternateDecoders.minus(videoTrack.decoderName).filterNotNull()

                    var finalException: Exception? = e
                    for (it in restAltDecoders) {
                        try {
                            videoCodec = MediaCodec.createByCodecName(it)
                            finalException = null
                            break
                        } catch (e: MediaCodec.CodecException) {

                        } catch (e: IllegalArgumentException) {

                        }
                    }
                    if(finalException != null) {
                        // Stores the first decoder's exception, not the failure of the last
                        // alternate.
                        codecError = e
                        return
                    }
                }
                else -> { throw e }
            }

        }
        VideoCodecRegistry.register(videoCodec, "decodeTask:$tag")

        // For example, 1920x1080 with a smaller maxInputSize gives 1036800.
        val queueSize = maxOf(videoTrack.maxInputSize ?: 0, videoTrack.width * videoTrack.height / 2)
        reader = extractor.createReader(videoTrack, queueSize)

        logToCrashlytics("video decoder task init: ${videoTrack.width}x${videoTrack.height} cf=${videoTrack.colorFormat} decoder=${videoTrack.decoderName} mime=${videoTrack.mime} max=${videoTrack.maxInputSize} level=${getLevel(videoTrack.mediaFormat)} profile=${getProfile(videoTrack.mediaFormat)}")

        try {
            videoCodec.configure(videoTrack.mediaFormat, surface, null, 0)
        } catch(e: MediaCodec.CodecException) {
            logWarning("codec configure failed", e)
            val versionSpecificErrorCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) e.errorCode.toString() else "NA"
            logToCrashlytics("codec configure failed: isRecoverable=${e.isRecoverable} isTransient=${e.isTransient} diagnosticInfo='${e.diagnosticInfo}' errorCode=${versionSpecificErrorCode} message=${e.message}")

            // Changes the track's own MediaFormat, so any later use of that format also sees a max
            // input size of 0.
            videoTrack.mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0) // retry
            try {
                videoCodec.configure(videoTrack.mediaFormat, surface, null, 0)
            } catch(e: MediaCodec.CodecException) {
                logWarning("codec configure failed on retry", e)
                val retryErrorCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) e.errorCode.toString() else "NA"
                logToCrashlytics("codec configure failed (on retry with input size set to zero): isRecoverable=${e.isRecoverable} isTransient=${e.isTransient} diagnosticInfo='${e.diagnosticInfo}' errorCode=${retryErrorCode} message=${e.message}")
                codecError = e
                return
            }
        }

        try {
            videoCodec.start()
        } catch(e: IllegalArgumentException) {
            logWarning("codec start failed", e)
            logToCrashlytics("codec start failed; message=${e.message}")
            codecError = e
            return
        } catch(e: IllegalStateException) {
            logWarning("codec start failed", e)
            logToCrashlytics("codec start failed; message=${e.message}")
            codecError = e
            return
        }

        logToCrashlytics("started video codec")
    }

    /**
     * Stop is skipped when setup failed, and release runs whenever a codec was created; the
     * extractor is released even if no codec was made.
     */
    override fun onStop() {
        logInfo { "Video decoder task : onStop" }
        if(::videoCodec.isInitialized) {
            if(codecError == null) {
                try {
                    videoCodec.stop()
                } catch (e: IllegalStateException) {

                }
            }
            try {
                videoCodec.release()
            } catch (e: IllegalStateException) {

            }
            VideoCodecRegistry.unregister(videoCodec)
        }
        extractor.release()
    }

    fun release() {
        logInfo { "Video decoder task : release IN" }

        // Set before stopping the worker so that a requestFrame block still polling ptsQueue
        // leaves its loop after at most one more 100 ms poll.
        released = true

        stopWorkerThreadSync()
        logInfo { "Video decoder task : release OUT" }
    }

    /**
     * Example: start 0, end 10 s, loop from 2 s to 5 s, rate 2, playback 4 s gives 8 s into the
     * media; looping gives 8 % 3 = 2 s, so 4 s, and without looping it is capped at 3 s, so 5 s.
     * When looping, equal loop bounds make % throw ArithmeticException.
     */
    fun computeLoopedPts(playbackTime: Long): Long = let {
        val basePts = max(startUs, playbackTime)
        val drawLoopS = loopStartUs
        val drawLoopE = loopEndUs
        val loopLengthUs = drawLoopE - drawLoopS

        val timeIntoLoop = min(basePts, endUs) - startUs
        val adjustedTimeIntoLoop = if (playbackRate != 1.0F) (timeIntoLoop.toDouble() * playbackRate).roundToLong() else timeIntoLoop

        val adjTimeIntoLoop = if(loop) adjustedTimeIntoLoop % loopLengthUs else min(adjustedTimeIntoLoop, loopLengthUs)
        val adjTimeUs = adjTimeIntoLoop + loopStartUs

        adjTimeUs
    }

    /**
     * Returns null when no decoded frame is queued.
     */
    fun peekFirstPts(): Long? = decodedFrames.peekFirst()?.ptsUs
}
