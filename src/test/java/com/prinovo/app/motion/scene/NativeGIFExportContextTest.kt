/*
 * Writes a sixty-frame GIF through NativeGIFExportContext with the same frame timing as the zip
 * export. It then reads the file back with ImageIO's GIF reader to check the header, frame count,
 * per-frame delays and size.
 */
package com.prinovo.app.motion.scene

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode

@RunWith(RobolectricTestRunner::class)
class NativeGIFExportContextTest {
    @Test
    fun gifHasSixtyFramesWithCentisecondDelays() {
        val out = File.createTempFile("anim", ".gif").also { it.delete() }
        val params = ExportParams(20, 10, 3000, 0, 60, ExportFormat.GIF)
        val ctx = NativeGIFExportContext(out, params, RuntimeEnvironment.getApplication())
        ctx.init()
        for (frame in 0 until 60) {
            ctx.beginFrame(frame * 1_000_000_000L * 100 / params.fphs)
            ctx.endFrame()
        }
        ctx.processEOS()
        ctx.release()

        // The first six bytes are the GIF89a signature.
        assertEquals("GIF89a", String(out.readBytes().copyOf(6)))
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        ImageIO.createImageInputStream(out).use { input ->
            reader.input = input
            // Passing true lets the reader scan the whole stream to count every frame.
            assertEquals(60, reader.getNumImages(true))
            val delays = (0 until 4).map { i ->
                val tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0") as IIOMetadataNode
                (tree.getElementsByTagName("GraphicControlExtension").item(0) as IIOMetadataNode).getAttribute("delayTime").toInt()
            }
            // The delays come from each frame's GraphicControlExtension node, in centiseconds. As
            // in the zip names, ends at 3.33, 6.67 and 10.0 centiseconds give 3, 3 and 4 after the
            // first frame's 0.
            assertEquals(listOf(0, 3, 3, 4), delays)
            assertEquals(20, reader.read(59).width)
        }
    }
}
