/*
 * Tests the export screen end to end. openExportScreen goes from the editor's share button through
 * the second popup item to ExportActivity, built from the intent the editor started. Tapping an
 * export row starts PurchaseActivity for a result; keepWatermark takes its no-thanks path and
 * hands the result back, after which shared waits for a chooser intent and finds the cached file
 * under cacheDir/export. metadataOf reads the meta.json that sits beside that file. The @After
 * hook clears FileProvider's static root cache so that each test's folders are used.
 */
package app.motion.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.core.MoshiProvider
import app.export2.ExportMetadata
import com.prinovo.app.motion.activities.PurchaseActivity
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.motioz.R
import host.openEditor
import host.row
import host.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile
import javax.imageio.ImageIO

/** The editor's share button opens the export screen on a project; its rows export through the watermark choice. */
internal fun openExportScreen(xml: String): ExportActivity {
    val editor = openEditor("55555555-0000-0000-0000-000000000020", xml)
    editor.findViewById<View>(R.id.shareButton).performClick()
    // Runs the posted work so that the popup exists before an item is picked from it.
    shadowOf(Looper.getMainLooper()).idle()
    ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1)
    // The screen is started from the editor's own intent, so it carries the project that the
    // editor opened.
    val started = shadowOf(editor).nextStartedActivity
    assertEquals(ExportActivity::class.java.name, started.component!!.className)
    // setup takes the activity through create, start and resume.
    return Robolectric.buildActivity(ExportActivity::class.java, started).setup().get()
}

/** Taps the row [position] of the export screen. */
internal fun ExportActivity.tapRow(position: Int) = row(findViewById<RecyclerView>(R.id.exportList), position).performClick()

/** A project of 2 s at 30 fps with one layer, whose effects are [effects]. */
private fun project(effects: String = "") = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
    "<scene formatVersion=\"105\" title=\"Card\" type=\"scene\" width=\"64\" height=\"36\" fphs=\"3000\" totalTime=\"2000\">\n" +
    "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\">$effects</shape>\n</scene>"

@RunWith(RobolectricTestRunner::class)
class ExportActivityTest {
    /** FileProvider keeps the first app's folders for good; each test's app has folders of its own. */
    @After
    fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    /** "No thanks" on the watermark choice that [screen] opened. */
    private fun keepWatermark(screen: ExportActivity) {
        // The row tap must have asked PurchaseActivity for a result; this both checks and consumes
        // that request.
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(PurchaseActivity::class.java.name, request.intent.component!!.className)
        val controller = Robolectric.buildActivity(PurchaseActivity::class.java, request.intent).setup()
        val choice = controller.get()
        // Lets the choice screen finish its posted setup before its buttons are clicked.
        shadowOf(Looper.getMainLooper()).idle()
        choice.findViewById<View>(R.id.overridePurchase).performClick()
        choice.findViewById<View>(R.id.continueButton).performClick()
        assertTrue(choice.isFinishing)
        // The choice activity is torn down before its result is delivered, as it would be after
        // finishing.
        controller.pause().stop().destroy()
        // Feeds the choice's result code and intent back to the screen, which then goes on with
        // the export.
        shadowOf(screen).receiveResult(request.intent, shadowOf(choice).resultCode, shadowOf(choice).resultIntent)
    }

    /** What the export offers to other apps, and its cached file. */
    private fun shared(screen: ExportActivity): Pair<Intent, File> {
        var chooser: Intent? = null
        // nextStartedActivity consumes each started intent, so any non-chooser starts are skipped
        // until an ACTION_CHOOSER one appears.
        waitUntil("shared") { chooser = shadowOf(screen).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }; chooser != null }
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Matches a file whose name starts with "Card." and whose extension ends the MIME type,
        // for example "mp4" for "video/mp4" or "gif" for "image/gif".
        return send to screen.cacheDir.resolve("export").walk().first { it.name.startsWith("Card.") && send.type!!.endsWith(it.extension) }
    }

    /** Exports the row [position] of [screen] with the watermark kept: what it offers, and its cached file. */
    private fun export(screen: ExportActivity, position: Int): Pair<Intent, File> {
        screen.tapRow(position)
        keepWatermark(screen)
        return shared(screen)
    }

    private fun metadataOf(file: File) =
        MoshiProvider.getMoshi().adapter(ExportMetadata::class.java).fromJson(File(file.parentFile, "meta.json").readText())!!

    @Test
    fun theVideoRowExportsFramesZeroToFiftyNineAsMp4WithItsSettings() {
        val screen = openExportScreen(project())
        screen.findViewById<Spinner>(R.id.keyframeSpinner).setSelection(1)
        val (send, file) = export(screen, 0)
        assertEquals("video/mp4", send.type)
        val params = metadataOf(file).params
        // 30 fps (3000 per hundred seconds) over 2 s gives frames 0 to 60, with the end frame
        // exclusive. The spinner's index 1 shows up as an IDR interval of 2.
        assertEquals(listOf(64, 36, 3000, 0, 60, 2), listOf(params.width, params.height, params.fphs, params.startFrame, params.endFrame, params.idrInterval))
        val settings = ExportSettings(36, 30, 50, AppPreferences.VideoCodec.H264AVC, AppPreferences.ContainerFormat.MP4, AppPreferences.QualityLevel.FULL, 2, true, false)
        // The stored bitrate must equal one recomputed from 64×36 pixels at 30 fps with the
        // expected settings.
        assertEquals(ExportBitrateCalculator.estimateBitrate(64 * 36, 30, settings), params.videoBitrate)
        assertTrue(params.watermark)
    }

    @Test
    fun theGifRowExportsSixtyFramesAndASecondExportReusesTheCachedOneWhileItsMetadataReads() {
        val screen = openExportScreen(project())
        val (send, gif) = export(screen, 1)
        assertEquals("image/gif", send.type)
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        // getNumImages(true) scans the whole stream, so this counts every frame written.
        ImageIO.createImageInputStream(gif).use { reader.input = it; assertEquals(60, reader.getNumImages(true)) }
        val made = gif.lastModified()

        // Same file and an unchanged modification time mean the cached GIF was reused, not encoded
        // again.
        assertEquals(gif, export(screen, 1).second)
        assertEquals(made, gif.lastModified())
        // Each share appends a date to the metadata, so two shares give two dates.
        assertEquals(2, metadataOf(gif).shareDates.size)

        // A cached export whose meta.json was cut short is made again
        File(gif.parentFile, "meta.json").writeText("")
        assertEquals(gif, export(screen, 1).second)
        // The export was made again, so the share dates start over at one.
        assertEquals(1, metadataOf(gif).shareDates.size)
    }

    @Test
    fun thePngRowExportsTheFrameAtThePlayHead() {
        val (send, png) = export(openExportScreen(project()), 2)
        assertEquals("image/png", send.type)
        assertEquals(64, ImageIO.read(png).width)
        // Start 0 and end 1 make a single frame, the one at the play head.
        assertEquals(0 to 1, metadataOf(png).params.let { it.startFrame to it.endFrame })
    }

    @Test
    fun theImageSequenceRowZipsSixtyFrames() {
        val names = ZipFile(export(openExportScreen(project()), 3).second).use { z -> z.entries().toList().map { it.name } }
        assertEquals(60, names.size)
        // Each entry name is four digits, an underscore, one or more digits and ".png".
        assertTrue(names.all { it.matches(Regex("\\d{4}_\\d+\\.png")) })
    }

    @Test
    fun anUnpaidExportOfAMemberEffectShowsTheTrialThenNoThanksKeepsTheWatermark() {
        val screen = openExportScreen(project("<effect id=\"com.prinovo.effects.posterize\" instanceId=\"1\" />"))
        screen.tapRow(1)
        // Gives the trial fragment time to be added before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // single fails if there is no trial fragment or more than one.
        val trial = screen.supportFragmentManager.fragments.filterIsInstance<TrialFragment>().single()
        assertEquals("Posterize", (row(trial.requireView().findViewById(R.id.trialList), 0) as TextView).text.toString())

        // Closing the trial does not end the export: the watermark choice still follows.
        trial.requireView().findViewById<View>(R.id.closeButton).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        keepWatermark(screen)
        assertTrue(metadataOf(shared(screen).second).watermark)
    }

    @Test
    fun anEmptyProjectGetsTheEmptyProjectDialog() {
        // totalTime 0 gives the project nothing to export.
        val screen = openExportScreen("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Empty\" type=\"scene\" width=\"64\" height=\"36\" fphs=\"3000\" totalTime=\"0\" />")
        screen.tapRow(1)
        keepWatermark(screen)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The dialog's message is compared with the string resource, so the test holds in any
        // locale.
        assertEquals(screen.getString(R.string.export_empty_project), shadowOf(dialog).message.toString())
    }
}
