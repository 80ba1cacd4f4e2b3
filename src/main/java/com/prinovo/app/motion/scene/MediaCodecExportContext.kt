/*
 * Exports a rendered scene to a media file: GL-drawn frames go through a video MediaCodec fed by a
 * surface, PCM audio goes through a second MediaCodec, and both streams are interleaved into a
 * MediaMuxer. init must run first; it configures both encoders, binds a GLContext to the video
 * encoder's input surface and opens the muxer. Each frame is bracketed by beginFrame and endFrame,
 * and audio is pushed through processAudioBuffer. The muxer starts only when the video output
 * format arrives, so earlier audio packets are copied into a pending list and flushed then.
 * processEOS ends both streams and release tears everything down, once.
 */
package com.prinovo.app.motion.scene

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.view.Surface
import app.gl.render.NullRenderTarget
import com.prinovo.gl.ShaderSourceLoader
import app.gl.render.SurfaceTarget
import app.net.logDebug
import app.net.logVerbose
import app.net.logWarning
import app.net.logWarningLazy
import com.prinovo.gl.GLContext
import java.io.File
import java.nio.ByteBuffer

internal class MediaCodecExportContext(
    val exportPath: File,
    val exportParams: ExportParams,
    context: Context
) : ExportContext {
    private val appContext = context.applicationContext
    override lateinit var gctx: GLContext
        private set
    private lateinit var videoEncoder: MediaCodec
    private lateinit var audioEncoder: MediaCodec

    /**
     * Stays -1 until the audio encoder reports its output format and the track is added to the
     * muxer.
     */
    private var audioTrackIndex: Int = -1
    private lateinit var inputSurface: Surface
    private lateinit var muxer: MediaMuxer
    private var muxerStarted = false
    private var audioTrackAddedToMuxer = false
    /**
     * Set once any audio input is queued; processEOS sends audio end of stream only when this is
     * true.
     */
    private var audioInputQueued = false
    /**
     * While true, processAudioBuffer keeps polling on INFO_TRY_AGAIN_LATER instead of returning,
     * until the EOS buffer comes out.
     */
    private var audioEosQueued = false
    /**
     * Shared by the audio and video dequeue loops; each use overwrites it, so its fields are read
     * only right after the matching dequeue.
     */
    private val bufferInfo = MediaCodec.BufferInfo()
    private var initialized = false
    private var released = false
    /**
     * Copies of encoded audio produced before the muxer started, held with their timing info until
     * drainEncoder starts the muxer.
     */
    private val pendingAudioEncoderOutputBuffers = mutableListOf<Pair<MediaCodec.BufferInfo, ByteBuffer>>()

    private var frameCount = 0
    private var videoTrackIndex: Int = -1

    override fun beginFrame(ptsNanos: Long) {
        logDebug { "beginFrame($ptsNanos)" }
        // Nothing has been submitted before the first frame, so the drain is skipped then.
        if (frameCount > 0) {
            drainEncoder(false)
        }
        // This timestamp becomes the presentation time of the frame swapped in endFrame.
        gctx.setEglPresentationTime(ptsNanos)
    }

    override fun endFrame() {
        logDebug { "endFrame" }
        // Swapping hands the drawn frame to the encoder's input surface.
        gctx.swapBuffers()
        frameCount++
    }

    override fun init() {
        logDebug { "init IN" }
        // Throws IllegalArgumentException on a second init or after release.
        require(!initialized && !released)

        // Initialize video encoder
        val videoFormat = MediaFormat.createVideoFormat(exportParams.videoMime, exportParams.width, exportParams.height)
        // The surface color format makes the encoder take its input from createInputSurface rather
        // than from byte buffers.
        videoFormat.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, exportParams.videoBitrate)
        // fphs is frames per hundred seconds: 3000 gives an integer rate of 30, while 2997 gives a
        // float rate of 29.97.
        if (exportParams.fphs % 100 == 0) {
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, exportParams.fphs / 100)
        } else {
            videoFormat.setFloat(MediaFormat.KEY_FRAME_RATE, exportParams.fphs / 100.0f)
        }
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, exportParams.idrInterval)
        logVerbose { "Format: $videoFormat" }
        videoEncoder = MediaCodec.createEncoderByType(exportParams.videoMime)
        videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // The input surface can be created only after configure and before start.
        inputSurface = videoEncoder.createInputSurface()
        videoEncoder.start()

        val assets = appContext.assets
        val shaderloader = ShaderSourceLoader(assets, "shaders")
        gctx = GLContext("sceneExporterVideo", shaderloader)
        // All GL drawing now lands on the video encoder's surface.
        gctx.currentTarget = SurfaceTarget(inputSurface)
        // Initialize audio encoder
        val audioFormat = MediaFormat.createAudioFormat(exportParams.audioMime, exportParams.audioSampleRate, exportParams.audioChannelCount)
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, exportParams.audioBitrate)
        // KEY_PCM_ENCODING exists only from API level 24.
        if (Build.VERSION.SDK_INT >= 24) {
            audioFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        }
        audioEncoder = MediaCodec.createEncoderByType(exportParams.audioMime)
        audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        audioEncoder.start()
        // The muxer is created here but started only in drainEncoder; the !! throws if the format
        // has no muxer output format.
        muxer = MediaMuxer(exportPath.absolutePath, exportParams.format.muxerOutputFormat!!)
        initialized = true
        logDebug { "init OUT" }
    }

    /**
     * Copies the buffer into encoder input buffers chunk by chunk, advancing the timestamp by each
     * chunk's duration, and drains encoded output on every pass until the input is consumed and no
     * output is ready.
     */
    override fun processAudioBuffer(ptsNanos: Long, buffer: ByteBuffer) {
        var currentPtsNanos = ptsNanos
        while (true) {
            // Send input data to the encoder
            if (buffer.hasRemaining()) {
                // Waits up to 10 ms; a negative index means no free input buffer, and the loop
                // simply tries again on the next pass.
                val inputBufferIndex = audioEncoder.dequeueInputBuffer(10000)
                if (inputBufferIndex > -1) {
                    val targetByteBuffer = audioEncoder.getInputBuffer(inputBufferIndex)
                    if (targetByteBuffer != null) {
                        // Rewind and copy as much of the remaining data as fits
                        targetByteBuffer.rewind()
                        // A whole put when everything fits; otherwise a byte-by-byte copy fills
                        // the buffer and leaves the rest for later passes.
                        if (targetByteBuffer.remaining() >= buffer.remaining()) {
                            targetByteBuffer.put(buffer)
                        } else {
                            while (buffer.hasRemaining() && targetByteBuffer.hasRemaining()) {
                                targetByteBuffer.put(buffer.get())
                            }
                        }
                        // After the copy, position equals the number of bytes written.
                        val packetSize = targetByteBuffer.position()
                        targetByteBuffer.rewind()
                        // MediaCodec timestamps are in microseconds.
                        audioEncoder.queueInputBuffer(inputBufferIndex, 0, packetSize, currentPtsNanos / 1000, 0)
                        audioInputQueued = true

                        // For 4096 bytes in stereo, 4096 / 2 / 2 gives 1024 frames; at 44100 Hz
                        // that is 1024 * 1e9 / 44100 = 23219954 ns added to the next chunk's
                        // timestamp.
                        val samples = packetSize / 2 / exportParams.audioChannelCount // 2 bytes per sample
                        val nanosPerPacket = samples.toLong() * 1_000_000_000L / exportParams.audioSampleRate
                        currentPtsNanos += nanosPerPacket
                    }
                }
            }

            // Get the encoded audio data (if available)
            val outputBufferIndex = audioEncoder.dequeueOutputBuffer(bufferInfo, 10000)
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // While input remains, keep looping to find a free input buffer. Once all input is
                // queued and no output is ready, return; any remaining output is collected on a
                // later call. After end of stream is queued, keep looping until it comes out.
                if (buffer.hasRemaining() || audioEosQueued) {
                    // no output available yet
                    continue
                } else {
                    break // out of while
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Tracks cannot be added to a started muxer, so the audio format must arrive
                // before video output starts the muxer.
                if (muxerStarted) throw RuntimeException("muxer already started")
                if (audioTrackAddedToMuxer) {
                    throw RuntimeException("audio format changed twice")
                }
                val newAudioFormat = audioEncoder.outputFormat
                audioTrackIndex = muxer.addTrack(newAudioFormat)
                audioTrackAddedToMuxer = true

            } else if (outputBufferIndex < 0)  {
                // nothing
            } else {
                val outputBuffer = audioEncoder.getOutputBuffer(outputBufferIndex)
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    logVerbose { "ignoring BUFFER_FLAG_CODEC_CONFIG" }
                    bufferInfo.size = 0
                }

                if (bufferInfo.size > 0 && outputBuffer != null) {
                    outputBuffer.position(bufferInfo.offset)
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size)

                    if (muxerStarted) {
                        muxer.writeSampleData(audioTrackIndex, outputBuffer, bufferInfo)
                        logVerbose { "sent ${bufferInfo.size} bytes to muxer" }
                    } else {
                        // The encoder's buffer is reused after releaseOutputBuffer, so the data is
                        // copied; the offset is 0 because the copy starts at its own position 0.
                        val saveBuffer = MediaCodec.BufferInfo().apply { set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags) }
                        val copyBuffer = ByteBuffer.allocate(outputBuffer.remaining())
                        copyBuffer.put(outputBuffer)
                        copyBuffer.rewind()
                        pendingAudioEncoderOutputBuffers.add(Pair(saveBuffer, copyBuffer))
                    }
                }
                audioEncoder.releaseOutputBuffer(outputBufferIndex, false)
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    break // out of while
                }
            }
        }
    }

    /**
     * Pulls encoded video into the muxer; without endOfStream it returns as soon as no output is
     * ready, with it it spins until the EOS buffer appears.
     */
    private fun drainEncoder(endOfStream: Boolean) {
        val TIMEOUT_USEC = 10000
        logVerbose { "drainEncoder($endOfStream)" }

        if (endOfStream) {
            logVerbose { "sending EOS to videoEncoder" }

            // Surface-input encoders take their end of stream through this call rather than
            // through a flagged input buffer.
            videoEncoder.signalEndOfInputStream()
        }

        while (true) {
            val encoderStatus = videoEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC.toLong())
            logVerbose { "dequeueOutputBuffer -> $encoderStatus" }
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break      // out of while
                } else {
                    logVerbose { "no output available, spinning to await EOS" }
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (muxerStarted) {
                    throw RuntimeException("format changed twice")
                }
                val newFormat = videoEncoder.outputFormat
                logDebug { "videoEncoder output format changed: $newFormat" }

                // The muxer is started here, so only an audio track already added by
                // processAudioBuffer is included in the file.
                videoTrackIndex = muxer.addTrack(newFormat)
                muxer.start()
                muxerStarted = true
                // Write out the audio data that was received prematurely;
                // the muxer could not be started until the video format was known.
                for (pair in pendingAudioEncoderOutputBuffers) {
                    // Written with the saved BufferInfo, whose offset and size match the copied
                    // buffer.
                    muxer.writeSampleData(audioTrackIndex, pair.second, pair.first)
                }
                pendingAudioEncoderOutputBuffers.clear()
            } else if (encoderStatus < 0) {
                // let's ignore it
            } else {
                val encodedData = videoEncoder.getOutputBuffer(encoderStatus)
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    logVerbose { "ignoring BUFFER_FLAG_CODEC_CONFIG" }
                    bufferInfo.size = 0
                }

                if (bufferInfo.size != 0) {
                    if (encodedData != null) {
                        // Video data arriving before the output format would have no track to go
                        // to.
                        if (!muxerStarted) {
                            throw RuntimeException("muxer hasn't started")
                        }

                        // adjust the ByteBuffer values to match BufferInfo
                        encodedData.position(bufferInfo.offset)
                        encodedData.limit(bufferInfo.offset + bufferInfo.size)

                        muxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo)
                        logVerbose { "sent ${bufferInfo.size} bytes to muxer" }
                    }
                }

                videoEncoder.releaseOutputBuffer(encoderStatus, false)
                // With endOfStream false, reaching EOS here is only logged and the drain returns.
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    if (!endOfStream) {
                        logWarningLazy { "reached end of stream unexpectedly" }
                    } else {
                        logVerbose { "end of stream reached" }
                    }
                    break      // out of while
                }
            }
        }

    }


    /**
     * Audio EOS is sent only if audio was ever queued, then the video drain runs until its EOS, so
     * the last frames reach the muxer.
     */
    override fun processEOS() {
        logDebug { "processEOS" }
        if (audioInputQueued) {
            signalAudioEndOfStream()
        }
        drainEncoder(true)
    }

    /**
     * Queues an empty end-of-stream input buffer to the audio encoder and drains until that EOS
     * comes out of it.
     */
    private fun signalAudioEndOfStream() {
        val emptyBuffer = ByteBuffer.allocate(0)
        var inputBufferIndex = audioEncoder.dequeueInputBuffer(10000)
        while (inputBufferIndex < 0) {
            // With an empty buffer, processAudioBuffer only drains output and returns once none is
            // ready, which can free an input buffer for the next try.
            processAudioBuffer(0, emptyBuffer)
            inputBufferIndex = audioEncoder.dequeueInputBuffer(10000)
        }
        audioEncoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        audioEosQueued = true
        // audioEosQueued is now true, so this call keeps looping until the EOS output buffer
        // breaks it.
        processAudioBuffer(0, emptyBuffer)
    }

    override fun release() {
        logDebug { "release" }
        require(!released)
        released = true
        // The isInitialized checks let release work after init failed partway.
        if (this::videoEncoder.isInitialized) {
            videoEncoder.stop()
            videoEncoder.release()
        }
        if (this::inputSurface.isInitialized) {
            inputSurface.release()
        }
        if (this::muxer.isInitialized) {
            // stop throws if the muxer was never started; catching it lets the remaining resources
            // still be released.
            try {
                muxer.stop()
            } catch (e: Throwable) {
                logWarning("Couldn't stop muxer", e)
            }
            muxer.release()
        }
        if (this::audioEncoder.isInitialized) {
            audioEncoder.stop()
            audioEncoder.release()
        }
        // Detaches the GL context from the surface released above.
        if (this::gctx.isInitialized) gctx.currentTarget = NullRenderTarget
    }

}
