/*
 * Plays audio pulled from one input through an Android AudioTrack, using a reader thread and a
 * writer thread. The reader creates and starts the track, runs queued commands and, while not
 * paused, asks the input for one buffer stamped with the seek position plus the time already
 * produced, then swaps it to the writer through an Exchanger. The writer converts floats to 16-bit
 * PCM, writes them to the track and feeds hardware timestamps or the playback head to the position
 * tracker that currentTime reads. Seek, pause, play and release only enqueue closures, so the
 * track's pause, flush and play calls happen on the reader thread between buffers.
 */
package app.audio2

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.Build
import app.audio2.MediaDecoders.AudioSink
import app.features.SharedState
import app.net.logDebug
import app.net.logToCrashlytics
import app.trace.Tracer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Exchanger
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.max

class AudioTrackOutputNode(val graph: MediaDecoders) : AudioSink(1) {

    /**
     * Frames handed to the input since the last seek; only the reader thread and the commands it
     * runs touch it.
     */
    private var framesWritten: Long = 0
    /**
     * Stream time of the last seek, added back onto the tracker's estimate in currentTime.
     */
    private var seekPosition = 0.0
    private var startTime = 0.0
    private var pausedFlag = false

    @Volatile
    private var stalled = false

    @Volatile
    private lateinit var audioTrack: AudioTrack
    /**
     * Filled from any thread and drained only by the reader loop.
     */
    private val commandQueue = LinkedBlockingQueue<() -> Unit>()
    @Volatile
    private var running = true

    private val timing = AudioPositionTracker(graph.sampleRate)

    /**
     * For example, 1024 frames and 2 channels give 1024 * 2 * 4 * 2 = 16384 bytes.
     */
    private val bufferSizeBytes = graph.framesPerBuffer * graph.channelCount * Float.SIZE_BYTES * 2

    /**
     * For example, 1024 frames at 48000 Hz give 2048 / 48000 / 3, about 0.0142 s, which
     * currentTime subtracts.
     */
    private val latencySeconds: Double =
        (graph.framesPerBuffer * 2).toDouble() / graph.sampleRate / 3.0

    init {
        // The two float buffers trade places through the exchanger, so the reader fills one while
        // the writer plays the other.
        val readFloatBuffer = FloatArray(graph.framesPerBuffer * graph.channelCount)
        val writeFloatBuffer = FloatArray(graph.framesPerBuffer * graph.channelCount)
        val exchanger = Exchanger<FloatArray>()
        // Counted down once the writer loop ends; the reader waits on it before releasing the
        // track.
        val latch = CountDownLatch(1)
        val writeShortBuffer = ShortArray(graph.framesPerBuffer * graph.channelCount)

        val outputWriterThread = thread(name = "AudioTrackOutputNodeWriter") {
            var localFloatBuffer = writeFloatBuffer
            val audioTimestamp = AudioTimestamp()

            timing.reset()

            while (running) {
                try {
                    // Blocks until the reader hands over a filled buffer and returns the one just
                    // written for refilling.
                    localFloatBuffer = exchanger.exchange(localFloatBuffer)
                } catch (_: InterruptedException) {
                    break
                }

                // Stops without writing once shutdown is requested.
                if(!running) {
                    break
                }

                val encoding = PCM_ENCODING
                val channelMask = 0

                fun convertToPcm16(dst: ShortArray, src: FloatArray) {
                    for(i in src.indices) {
                        // For example, 0.5f becomes 16383, and 1.5f is clamped to 1.0f and becomes
                        // 32767.
                        dst[i] = (src[i].coerceIn(-1.0f, 1.0f) * Short.MAX_VALUE.toFloat()).toInt().toShort()
                    }
                }

                when(encoding) {
                    PCM_ENCODING -> {
                        convertToPcm16(writeShortBuffer, localFloatBuffer)
                        // The count is in shorts, one per float sample.
                        audioTrack.write(writeShortBuffer, 0, localFloatBuffer.size)
                    }
                    PCM_FLOAT -> {
                        audioTrack.write(localFloatBuffer, 0, localFloatBuffer.size, AudioTrack.WRITE_BLOCKING)
                    }
                    else -> throw UnsupportedOperationException()
                }

                Tracer.begin()
                Tracer.end()

                timing.retryTimestampsIfStale()

                // A hardware timestamp is preferred; the playback head's frame count is the
                // fallback.
                if(timing.isTimestampsEnabled) {
                    if (audioTrack.getTimestamp(audioTimestamp)) {
                        timing.updateFromAudioTimestamp(audioTimestamp)
                    } else {
                        timing.updateFromPlaybackHead(audioTrack.playbackHeadPosition)
                    }
                }
            }
            latch.countDown()
        }

        thread(name = "AudioTrackOutputNodeReader") {
            val count = ActiveThreads.counter().incrementAndGet()
            logDebug(this) { "AudioTrackOutputNode: AudioTrack INIT - THREAD IN ($count)" }

            // The writer cannot touch the track before it exists, because its first exchange only
            // completes after this assignment.
            audioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC,
                graph.sampleRate,
                (if(graph.channelCount >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO),
                PCM_ENCODING,
                bufferSizeBytes,
                AudioTrack.MODE_STREAM
            )

            logToCrashlytics("Init audio output node: count=$count state=${audioTrack.state}")

            try {
                // If play fails, the writer is still blocked in exchange, so it is interrupted and
                // awaited before the track is released and the error rethrown.
                audioTrack.play()
            } catch (e: IllegalStateException) {
                running = false
                outputWriterThread.interrupt()
                latch.await()
                audioTrack.release()
                ActiveThreads.counter().decrementAndGet()
                throw IllegalStateException("Fail to init audio output node (count=$count)", e)
            }

            logDebug(this) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) "ATON:INIT: bufferSizeInFrames=${audioTrack.bufferSizeInFrames} bufferCapacityInFrames=${audioTrack.bufferCapacityInFrames}"
                else "ATON:INIT: bufferSizeInFrames=N/A bufferCapacityInFrames=N/A"
            }

            // Resets the clock and frame count before the first buffer is produced.
            applySeek(0.0)

            var localFloatBuffer = readFloatBuffer

            while (running) {
                if (pausedFlag) {
                    // While paused, waits up to 5 seconds for a command so the loop neither spins
                    // nor misses a shutdown.
                    val task = commandQueue.poll(5, TimeUnit.SECONDS)
                    task?.invoke()
                } else {
                    // While playing, runs at most one waiting command per buffer without blocking.
                    val task = commandQueue.poll()
                    task?.invoke()
                }

                stalled = !pausedFlag

                if(!pausedFlag) {
                    val consumedDuration = framesWritten.toDouble() / graph.sampleRate
                    // For example, seekPosition 10.0 and 96000 frames at 48000 Hz give a start of
                    // 12.0 s.
                    val startTimestamp = seekPosition + consumedDuration

                    System.nanoTime()
                    input.process(localFloatBuffer, startTimestamp, graph)
                    System.nanoTime()

                    framesWritten += graph.framesPerBuffer

                    // Blocks until the writer finishes its previous write, which paces the reader
                    // to the track.
                    localFloatBuffer = exchanger.exchange(localFloatBuffer)
                }
            }

            outputWriterThread.interrupt()
            latch.await()

            audioTrack.stop()
            audioTrack.release()

            ActiveThreads.counter().decrementAndGet()
            logDebug(this) { "AudioTrackOutputNode: AudioTrack RELEASE - THREAD OUT" }
        }
    }

    private fun applySeek(position: Double) {
        logDebug(this) { "Seek internal (cts=$currentTime; timestamp=$position)" }
        seekPosition = position
        // For example, 5123456789 ns becomes 5123 ms and then 5.123 s.
        startTime = (System.nanoTime() / 1_000_000).toDouble() / 1000.0f
        framesWritten = 0
    }

    override fun seek(position: Double) {
        Tracer.begin()
        Tracer.end()

        logDebug(this) { "Request seek ($position)"}
        commandQueue.put {
            logDebug(this) { "Receive seek request (cts=$currentTime; timestamp=$position)"}
            // Compared with where the reader stands: the played clock reads the last seek's
            // position until it is first read, however far the reader has gone since.
            if(seekPosition + framesWritten.toDouble() / graph.sampleRate != position) {
                // Pausing and flushing drops audio queued for the old position, and the tracker
                // restarts from zero for the new one.
                audioTrack.pause()
                audioTrack.flush()
                timing.reset()
                applySeek(position)
                // A paused sink stays paused after seeking.
                if(!pausedFlag) {
                    audioTrack.play()
                }
            }
        }
    }

    override val currentTime: Double
        get() = max(0.0, timing.estimatePositionSeconds() - latencySeconds) + seekPosition

    override fun pause() {
        logDebug(this) { "Request pause" }

        Tracer.begin()
        Tracer.end()

        commandQueue.put {
            logDebug(this) { "Receive pause request (paused=$pausedFlag)" }

            // Repeated pause requests do nothing once paused.
            if(!pausedFlag) {
                audioTrack.pause()

                SharedState.idCounter.set(9)

                pausedFlag = true
            }
        }
    }


    override fun play() {
        logDebug(this) { "Request play >>>" }

        commandQueue.put {
            if(pausedFlag) {
                SharedState.idCounter.set(7)

                logDebug(this) { "Receive pause request (paused=$pausedFlag)" }

                val consumedDuration = framesWritten.toDouble() / graph.sampleRate
                val now = (System.nanoTime() / 1_000_000).toDouble() / 1000.0f
                // Moves startTime back so the time since it equals the duration already produced.
                startTime = now - consumedDuration

                audioTrack.play()

                timing.reset()
                pausedFlag = false


                SharedState.idCounter.set(8)
            }
        }
    }

    override fun release() {
        Tracer.begin()
        Tracer.end()

        logDebug(this) { "AudioTrackOutputNode: release!!!!!!!!!!!!!!!!!!!!!!!!!!!!" }
        // Queued rather than set directly, so earlier commands still run before the reader loop
        // exits and tears the track down.
        commandQueue.put {
            running = false
        }
        super.release()
    }

    companion object {
        private val PCM_ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private val PCM_FLOAT = AudioFormat.ENCODING_PCM_FLOAT
    }

}
