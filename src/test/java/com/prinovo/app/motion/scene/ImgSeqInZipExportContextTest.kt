/*
 * Feeds ImgSeqInZipExportContext sixty frames at 30 fps, where fphs 3000 is frames per hundred
 * seconds. It then checks that the zip holds one PNG per frame, each named by a four-digit frame
 * number and a delay in centiseconds.
 */
package com.prinovo.app.motion.scene

import android.graphics.BitmapFactory
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImgSeqInZipExportContextTest {
    @Test
    fun twoSecondsAt30FpsGiveSixtyEntriesNamedByFrameAndDelay() {
        val out = File.createTempFile("seq", ".zip").also { it.delete() }
        val params = ExportParams(32, 24, 3000, 0, 60, ExportFormat.PNG_ZIP)
        val ctx = ImgSeqInZipExportContext(out, params, RuntimeEnvironment.getApplication())
        ctx.init()
        for (frame in 0 until 60) {
            // Frame n starts at n × 10^11 / fphs, so frame 1 starts at 33,333,333 and frame 3 at
            // 100,000,000, one tenth of 10^9.
            ctx.beginFrame(frame * 1_000_000_000L * 100 / params.fphs)
            ctx.endFrame()
        }
        ctx.processEOS()
        ctx.release()

        ZipFile(out).use { zip ->
            val entries = zip.entries().toList()
            assertEquals(60, entries.size)
            // 33.3 ms a frame in whole centiseconds, the remainder carried: 0, 3, 3, 4, 3 ...
            assertEquals(listOf("0001_0.png", "0002_3.png", "0003_3.png", "0004_4.png"), entries.take(4).map { it.name })
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The last entry is decoded too, showing that the final frame kept the 32×24 size.
            BitmapFactory.decodeStream(zip.getInputStream(entries[59]), null, opts)
            assertEquals(32 to 24, opts.outWidth to opts.outHeight)
        }
    }
}
