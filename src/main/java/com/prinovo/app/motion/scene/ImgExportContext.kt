/*
 * Writes a single still image from a GL scene render. init creates a GL context that draws into an
 * offscreen pbuffer of the export size. The first endFrame reads that pbuffer back, reorders the
 * pixels into a Bitmap and compresses the Bitmap to exportPath. release detaches the render
 * target.
 */
package com.prinovo.app.motion.scene

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import com.prinovo.gl.ShaderSourceLoader
import app.gl.render.NullRenderTarget
import app.gl.render.PbufferTarget
import app.gl.render.GlErrorChecks
import app.net.logDebug
import com.prinovo.gl.GLContext
import java.io.File
import java.nio.ByteBuffer
import java.nio.IntBuffer

class ImgExportContext(val exportPath: File, val exportParams: ExportParams,
                       context: Context
                       ): ExportContext {
    lateinit override var gctx: GLContext
        private set

    private val width = exportParams.width
    private val height = exportParams.height
    private val appContext = context.applicationContext

    /**
     * Set once the file is written, so later frames return early and leave it untouched.
     */
    private var wroteOutput = false
    private val pixels = IntBuffer.allocate(width * height)
    private var convertArray = IntArray(width * height)
    private var pixelArray: IntArray? = null
    private val scratchBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    override fun beginFrame(ptsNanos: Long) {
        // nothing to do
    }

    override fun endFrame() {
        if(wroteOutput) {
            return
        }
        logDebug(this) { "ExportImage:endFrame IN" }
        pixels.rewind()
        // Reads from the current target, which init sets to the pbuffer, so init must run first.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
        GlErrorChecks.checkGlError()
        // Uses the buffer's backing array when it has one; otherwise copies into an array
        // allocated on first need and reused after that.
        val pixelArray = if(pixels.hasArray()){
            pixels.array()
        } else {
            pixels.rewind()
            if(pixelArray == null) {
                pixelArray = IntArray(width * height)
            }
            pixels.get(pixelArray!!)
            pixelArray!!
        }
        // Convert GL pixels to bitmap: flip the rows vertically and swap the red and blue channels.
        for(y in 0 until height) {
            // GL rows start at the bottom, so output row y takes source row height-1-y; with
            // height 4, row 0 reads row 3.
            val src_offset = width * (height - 1 - y)
            val dst_offset = width * y
            for(x in 0 until width) {
                val p_in = pixelArray[src_offset + x]
                // Keeps bits 24–31 and 8–15 and swaps the low byte with bits 16–23, so 0xFF0000FF
                // becomes 0xFFFF0000.
                val p_out = (p_in and 0xff00ff00.toInt()) or ((p_in shl 16) and 0xff0000) or ((p_in shr 16) and 0xFF)
                convertArray[dst_offset + x] = p_out
            }
        }
        scratchBm.setPixels(convertArray, 0, width, 0, 0, width, height)
        exportPath.outputStream().use {
            scratchBm.compress(exportParams.format.bitmapFormat, exportParams.imageQuality, it)
        }
        wroteOutput = true
        logDebug(this) { "ExportImage:endFrame OUT" }
    }

    override fun init() {
        gctx = GLContext("sceneExporterImage",
            ShaderSourceLoader(appContext.assets, "shaders"))
        gctx.currentTarget = PbufferTarget(exportParams.width, exportParams.height)
    }

    override fun processAudioBuffer(ptsNanos: Long, buffer: ByteBuffer) {
        // Audio is not part of image export.
    }

    override fun processEOS() {
        // nothing to do
    }

    /**
     * gctx is lateinit, so calling this before init throws.
     */
    override fun release() {
        gctx.currentTarget = NullRenderTarget
    }
}
