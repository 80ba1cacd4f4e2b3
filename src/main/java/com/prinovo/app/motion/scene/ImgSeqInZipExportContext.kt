/*
 * Exports a rendered scene as a zip of numbered stills. init opens the zip at exportPath and a GL
 * context that draws into an offscreen pbuffer. beginFrame turns each presentation time into a
 * delay. endFrame reads the pbuffer back, reorders the pixels into a Bitmap and stores it as a zip
 * entry named from the frame number and that delay. release closes the zip and detaches the
 * target, so the order is init, then beginFrame/endFrame pairs, then release.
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
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ImgSeqInZipExportContext(val exportPath: File, val exportParams: ExportParams,
                   context: Context
                       ): ExportContext {
    lateinit override var gctx: GLContext
        private set

    private val appContext = context.applicationContext
    private val width = exportParams.width
    private val height = exportParams.height

    private var zout: ZipOutputStream? = null

    private val pixels = IntBuffer.allocate(width * height)
    private var convertArray = IntArray(width * height)
    private val scratchBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    /**
     * Presentation time already accounted for, in nanoseconds; -1 until the first frame.
     */
    private var prevPts = -1L
    /**
     * Gap since the previous frame, in 10 ms units.
     */
    private var delay = 0
    private var frameNumber = 0

    override fun beginFrame(ptsNanos: Long) {
        logDebug(this) { "beginFrame($ptsNanos)" }
        if(prevPts < 0) {
            prevPts = ptsNanos
        }
        // Counts whole 10 ms steps since prevPts, and prevPts advances only by those steps, so the
        // remainder carries forward. For frames at 0, 33 and 66 ms, the delays are 0, 3 and 3, and
        // prevPts becomes 0, 30 and 60 ms.
        delay = ((ptsNanos - prevPts) / (10 * 1000 * 1000)).toInt()
        prevPts += 10L * 1000 * 1000 * delay
    }

    private var pixelArray: IntArray? = null

    override fun endFrame() {
        logDebug(this) { "endFrame" }
        pixels.rewind()
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
        GlErrorChecks.checkGlError()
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
            val src_offset = width * (height - 1 - y)
            val dst_offset = width * y
            for(x in 0 until width) {
                val p_in = pixelArray[src_offset + x]
                val p_out = (p_in and 0xff00ff00.toInt()) or ((p_in shl 16) and 0xff0000) or ((p_in shr 16) and 0xFF)
                convertArray[dst_offset + x] = p_out
            }
        }
        scratchBm.setPixels(convertArray, 0, width, 0, 0, width, height)

        // Incremented before naming, so the first entry is 0001_0; %04d widens past 9999.
        frameNumber++

        val fileName =  "${String.format("%04d", frameNumber)}_${delay}.${exportParams.format.bitmapExt}"
        val we = ZipEntry(fileName)
        // Skipped while zout is null, before init or after release; putNextEntry closes the
        // previous entry, and compress writes into the zip stream.
        zout?.apply {
            putNextEntry(we)
            scratchBm.compress(exportParams.format.bitmapFormat, exportParams.imageQuality, this)
        }
        logDebug(this) { "encoded frame" }
    }

    override fun init() {
        logDebug(this) { "init" }
        frameNumber = 0

        zout = ZipOutputStream(FileOutputStream(exportPath))

        gctx = GLContext("sceneExporterImageSeq",
            ShaderSourceLoader(appContext.assets, "shaders"))
        gctx.currentTarget = PbufferTarget(exportParams.width, exportParams.height)
        logDebug(this) { "gctx prepared" }
        logDebug(this) { "encoder init success" }
    }

    override fun processAudioBuffer(ptsNanos: Long, buffer: ByteBuffer) {
        // Audio is not part of image sequence export.
    }

    override fun processEOS() {
        logDebug(this) { "processEOS" }
        // nothing to do here
    }

    override fun release() {
        logDebug(this) { "release" }
        // Closing writes the zip's directory; frames after this are not stored.
        zout?.close()
        zout = null
        gctx.currentTarget = NullRenderTarget
    }
}
