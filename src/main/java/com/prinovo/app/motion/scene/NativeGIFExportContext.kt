/*
 * Renders a scene into a GIF file. init creates the GIF encoder and a GL context that draws into
 * an offscreen pbuffer of the export size. beginFrame turns each frame's timestamp into a
 * centisecond delay, and endFrame encodes the frame with it. init must run before any frame call,
 * and release closes the encoder and detaches the render target.
 */
package com.prinovo.app.motion.scene

import android.content.Context
import com.prinovo.giflib.ColorQuantizer
import com.prinovo.giflib.GifExporter
import com.prinovo.gl.GLContext
import app.net.logDebug
import app.gl.render.PbufferTarget
import app.gl.render.NullRenderTarget
import com.prinovo.gl.ShaderSourceLoader
import java.io.File
import java.nio.ByteBuffer

internal class NativeGIFExportContext(val exportPath: File, val exportParams: ExportParams, context: Context) : ExportContext {
    private val appContext: Context = context.applicationContext

    override lateinit var gctx: GLContext
        private set

    private lateinit var exporter: GifExporter

    /**
     * -1 means no frame has been seen yet, so the first beginFrame sets it to that frame's pts and
     * its delay is 0.
     */
    private var prevPts: Long = -1

    private var delay: Int = 0

    override fun init() {
        logDebug {"init"}
        exporter = GifExporter(exportPath.absolutePath, exportParams.width, exportParams.height, 0,
            ColorQuantizer.MedianCut, false)

        gctx = GLContext("sceneExporterGIF", ShaderSourceLoader(appContext.assets, "shaders"))
        gctx.currentTarget = PbufferTarget(exportParams.width, exportParams.height)
        logDebug {"gctx prepared"}

        logDebug{"encoder init success"}
    }

    override fun beginFrame(ptsNanos: Long) {
        logDebug {"beginFrame($ptsNanos)"}
        if (prevPts < 0) prevPts = ptsNanos

        delay = ((ptsNanos - prevPts) / 10000000).toInt() // centisecond frame delay

        // Advances by whole centiseconds only, so the truncated remainder carries into the next
        // delay: pts 0, 25ms and 50ms give delays 0, 2 and 3.
        prevPts += delay * 10000000L
    }

    override fun endFrame() {
        logDebug {"endFrame"}
        exporter.addFrame(delay)
        logDebug {"encoded frame"}
    }

    override fun processAudioBuffer(ptsNanos: Long, buffer: ByteBuffer) {
        // Not applicable
    }

    override fun processEOS() {
        logDebug {"processEOS"}
    }

    override fun release() {
        logDebug {"release"}
        exporter.close()
        gctx.currentTarget = NullRenderTarget
    }
}
