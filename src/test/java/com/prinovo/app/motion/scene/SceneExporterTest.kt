/*
 * Runs SceneExporter end to end on a 2 s, 30 fps, 32×18 scene with one shape layer, for GIF,
 * single PNG, PNG zip and MP4 output. The export helper collects each progress value and waits up
 * to 60 s for the completion callback, whose canceled flag and error the tests then assert. It can
 * also cancel from inside the progress callback at a chosen frame.
 */
package com.prinovo.app.motion.scene

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SceneExporterTest {
    private val app = RuntimeEnvironment.getApplication()
    /** A 2 s project at 30 fps with one layer. */
    private val scene = Scene(title = "two seconds", width = 32, height = 18, framesPerHundredSeconds = 3000, totalTime = 2000,
        elements = listOf(SceneElement(type = SceneElementType.Shape, startTime = 0, endTime = 2000, id = 7L)))

    /**
     * Record of one export: the progress values in the order reported, whether it ended canceled,
     * and any error.
     */
    private class Run(val progress: MutableList<Int>, val canceled: Boolean, val error: Throwable?)

    private fun export(format: ExportFormat, out: File, cancelAt: Int = -1): Run {
        val progress = mutableListOf<Int>()
        val done = CountDownLatch(1)
        var result: Run? = null
        // lateinit lets the progress callback call cancel() on the exporter it is passed to.
        lateinit var exporter: SceneExporter
        exporter = SceneExporter(app, scene, out, ExportParams(32, 18, 3000, 0, 60, format), { p, _ ->
            progress += p
            // Cancelling from inside the callback stops the export at frame cancelAt. The default
            // of −1 never matches a frame number, so no cancel happens.
            if (p == cancelAt) exporter.cancel()
        }, { canceled, error, _ ->
            result = Run(progress, canceled, error)
            done.countDown()
        })
        exporter.start()
        // If the export does not finish within 60 s, result stays null and the !! below fails the
        // test.
        done.await(60, TimeUnit.SECONDS)
        return result!!
    }

    @Test
    fun gifExportRendersFramesZeroToFiftyNine() {
        val out = File(app.cacheDir, "p.gif")
        val run = export(ExportFormat.GIF, out)
        assertNull(run.error)
        assertEquals((0..59).toList(), run.progress)
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        ImageIO.createImageInputStream(out).use { reader.input = it; assertEquals(60, reader.getNumImages(true)) }
    }

    @Test
    fun pngAndZipExportsWriteOneImageAndSixtyEntries() {
        val png = File(app.cacheDir, "p.png")
        assertNull(export(ExportFormat.PNG_PLAIN, png).error)
        assertEquals(32, ImageIO.read(png).width)
        val zip = File(app.cacheDir, "p.zip")
        assertNull(export(ExportFormat.PNG_ZIP, zip).error)
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertEquals(60, names.size)
        assertEquals("0001_0.png", names[0])
    }

    @Test
    fun cancelMidwayDeletesThePartialFile() {
        val out = File(app.cacheDir, "c.gif")
        val run = export(ExportFormat.GIF, out, cancelAt = 30)
        assertEquals(true, run.canceled)
        // The last progress reported is 30, so no frame after the cancel was reported.
        assertEquals(30, run.progress.last())
        assertFalse(out.exists())
    }

    @Test
    fun videoExportEncodesFramesZeroToFiftyNine() {
        val out = File(app.cacheDir, "p.mp4")
        val run = export(ExportFormat.VIDEO_MPEG4, out)
        assertNull(run.error)
        assertEquals((0..59).toList(), run.progress)
        // Requires at least 4 bytes for each of the 60 frames, a floor of 240 bytes.
        assertTrue(out.length() >= 60 * 4)
    }
}
