package com.prinovo.app.motion.scene

import com.prinovo.gl.GLContext
import java.nio.ByteBuffer

/**
 * One output of SceneExporter: [init], then per frame [beginFrame], rendering into [gctx], audio
 * through [processAudioBuffer] and [endFrame]; [processEOS] after the last frame, [release] always.
 */
interface ExportContext {
    val gctx: GLContext
    fun init()
    fun beginFrame(ptsNanos: Long)
    fun endFrame()
    fun processAudioBuffer(ptsNanos: Long, buffer: ByteBuffer)
    fun processEOS()
    fun release()
}
