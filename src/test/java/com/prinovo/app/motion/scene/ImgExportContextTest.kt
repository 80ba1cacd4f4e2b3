/*
 * Drives ImgExportContext through one frame in the order init, beginFrame, endFrame, processEOS,
 * release. It then checks that the PNG it writes has the requested 40×30 size. Native graphics
 * mode makes Robolectric draw real pixels.
 */
package com.prinovo.app.motion.scene

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImgExportContextTest {
    @Test
    fun pngExportWritesOneImageOfTheSizeAsked() {
        // The temp file is deleted so the exporter creates the file itself.
        val out = File.createTempFile("still", ".png").also { it.delete() }
        val params = ExportParams(40, 30, 3000, 0, 1, ExportFormat.PNG_PLAIN)
        val ctx = ImgExportContext(out, params, RuntimeEnvironment.getApplication())
        ctx.init()
        ctx.beginFrame(0)
        ctx.endFrame()
        ctx.processEOS()
        ctx.release()

        // inJustDecodeBounds reads only the size and MIME type without decoding pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(out.path, opts)
        assertEquals(Triple(40, 30, "image/png"), Triple(opts.outWidth, opts.outHeight, opts.outMimeType))
    }
}
