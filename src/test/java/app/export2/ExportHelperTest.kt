package app.export2

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.core.MoshiProvider
import app.save.ExportResult
import com.prinovo.app.motion.scene.ExportFormat
import com.prinovo.app.motion.scene.ExportParams
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneElementType
import com.prinovo.app.motion.scene.isExportLocked
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ExportHelperTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val projectID = UUID.randomUUID()
    /** A 2 s project at 30 fps with one layer. */
    private val scene = Scene(title = "two seconds", width = 32, height = 18, framesPerHundredSeconds = 3000, totalTime = 2000,
        elements = listOf(SceneElement(type = SceneElementType.Shape, startTime = 0, endTime = 2000, id = 7L)))

    private fun export(params: ExportParams, extension: String, mime: String): ExportResult? {
        var result: ExportResult? = null
        activity.exportScene(scene, null, projectID, params, extension, mime, "Exporting", "Share",
            onComplete = { result = it }, fragmentManager = activity.supportFragmentManager)
        val end = System.currentTimeMillis() + 60_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result
    }

    private fun metadataOf(result: ExportResult) =
        MoshiProvider.getMoshi().adapter(ExportMetadata::class.java).fromJson(File(result.file.parentFile, "meta.json").readText())!!

    @Test
    fun exportsAreSharedAndReusedFromTheCache() {
        val params = ExportParams(32, 18, 3000, 0, 60, ExportFormat.GIF)
        val first = export(params, "gif", "image/gif")!!
        assertEquals("two seconds.gif", first.file.name)
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        ImageIO.createImageInputStream(first.file).use { reader.input = it; assertEquals(60, reader.getNumImages(true)) }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertEquals(1, metadataOf(first).shareDates.size)
        assertFalse(isExportLocked())

        val again = export(params, "gif", "image/gif")!!
        assertEquals(first.file, again.file)
        assertEquals(2, metadataOf(again).shareDates.size)

        val png = export(ExportParams(32, 18, 3000, 0, 60, ExportFormat.PNG_PLAIN), "png", "image/png")!!
        assertEquals(32, ImageIO.read(png.file).width)
        assertEquals("two seconds [", png.savedFile!!.name.take(13))
    }

    @Test
    fun anEmptyProjectGetsTheEmptyProjectDialog() {
        activity.exportScene(Scene(width = 32, height = 18), null, projectID, ExportParams(32, 18, 3000, 0, 0, ExportFormat.PNG_PLAIN),
            "png", "image/png", "Exporting", "Share", fragmentManager = activity.supportFragmentManager)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(activity.resources.getIdentifier("export_empty_project", "string", activity.packageName)), shadowOf(dialog).message.toString())
        assertFalse(isExportLocked())
    }
}
