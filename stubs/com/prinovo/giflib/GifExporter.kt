// Stands in for the native GIF encoder library (com.prinovo.giflib, JNI): reads the current GL
// frame and appends it to a real GIF89a file, colours mapped onto a fixed 3-3-2 palette.
package com.prinovo.giflib

import android.opengl.GLES20
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer

@Suppress("UNUSED_PARAMETER")
class GifExporter(path: String, private val width: Int, private val height: Int, loopCount: Int,
                  quantizer: ColorQuantizer, dither: Boolean) {
    private val out = BufferedOutputStream(FileOutputStream(path))
    private val pixels = ByteBuffer.allocateDirect(width * height * 4)
    private val indices = ByteArray(width * height)

    init {
        out.write("GIF89a".toByteArray())
        short(width); short(height)
        out.write(byteArrayOf(0, 0, 0))
        // NETSCAPE2.0 loop block
        out.write(byteArrayOf(0x21, 0xFF.toByte(), 11))
        out.write("NETSCAPE2.0".toByteArray())
        out.write(byteArrayOf(3, 1)); short(loopCount); out.write(0)
    }

    private fun short(v: Int) { out.write(v and 0xFF); out.write((v shr 8) and 0xFF) }

    /** Adds the frame now in the current GL framebuffer, shown for [delay] centiseconds. */
    fun addFrame(delay: Int) {
        pixels.rewind()
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
        for (y in 0 until height) {
            // GL rows start at the bottom
            val src = (height - 1 - y) * width * 4
            for (x in 0 until width) {
                val p = src + x * 4
                val r = pixels.get(p).toInt() and 0xFF
                val g = pixels.get(p + 1).toInt() and 0xFF
                val b = pixels.get(p + 2).toInt() and 0xFF
                indices[y * width + x] = ((r shr 5 shl 5) or (g shr 5 shl 2) or (b shr 6)).toByte()
            }
        }
        out.write(byteArrayOf(0x21, 0xF9.toByte(), 4, 0)); short(delay); out.write(byteArrayOf(0, 0))
        out.write(0x2C); short(0); short(0); short(width); short(height); out.write(0x87)
        for (i in 0 until 256) {
            out.write((i shr 5) * 255 / 7); out.write(((i shr 2) and 7) * 255 / 7); out.write((i and 3) * 255 / 3)
        }
        out.write(8)
        val data = lzw(indices)
        var off = 0
        while (off < data.size) {
            val n = minOf(255, data.size - off)
            out.write(n); out.write(data, off, n); off += n
        }
        out.write(0)
    }

    private fun lzw(src: ByteArray): ByteArray {
        val buf = ByteArrayOutputStream()
        val dict = HashMap<Int, Int>()
        var codeSize = 9
        var next = 258
        var acc = 0
        var bits = 0
        fun emit(code: Int) {
            acc = acc or (code shl bits); bits += codeSize
            while (bits >= 8) { buf.write(acc and 0xFF); acc = acc ushr 8; bits -= 8 }
            if (next > (1 shl codeSize) - 1 && codeSize < 12) codeSize++
        }
        emit(256)
        var prefix = src[0].toInt() and 0xFF
        for (i in 1 until src.size) {
            val k = src[i].toInt() and 0xFF
            val key = (prefix shl 8) or k
            val code = dict[key]
            if (code != null) { prefix = code; continue }
            emit(prefix)
            if (next < 4096) dict[key] = next++
            else { emit(256); dict.clear(); next = 258; codeSize = 9 }
            prefix = k
        }
        emit(prefix)
        emit(257)
        if (bits > 0) buf.write(acc and 0xFF)
        return buf.toByteArray()
    }

    fun close() {
        out.write(0x3B)
        out.close()
    }
}
