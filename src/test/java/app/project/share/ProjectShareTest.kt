/*
 * Drives the export screen end to end. Signed out, its package row shows the free download-size
 * limit. Signed in, the same row uploads the project into a temporary storage directory and shows
 * a https link, whose nested "link" parameter carries the uploader id and the package id. Those
 * ids are then handed to ImportActivity's download dialog, which copies the package back as a
 * second project. Polling with waitUntil is needed because the upload and the import finish on
 * other threads.
 */
package app.project.share

import host.waitUntil
import android.app.Dialog
import android.net.Uri
import android.widget.TextView
import app.core.ProjectFiles
import app.motion.ui.openExportScreen
import app.motion.ui.tapRow
import com.prinovo.app.motion.activities.ImportActivity
import com.prinovo.app.motion.activities.MyAccountActivity
import com.prinovo.app.motion.activities.formatByteSize
import com.prinovo.app.motion.activities.signInAsNewUser
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.app.motion.scene.serializer.unserializeScene
import com.prinovo.motioz.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ProjectShareTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Null when there is no dialog yet or it has no standard message view, so waitUntil can poll
     * it before any dialog appears.
     */
    private fun message(dialog: Dialog?) = dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun theExportScreenSharesThePackageOfASignedInUserAndItsLinkImportsIt() {
        val storage = Files.createTempDirectory("storage").toFile()
        // Files the share writes land in this fresh directory, so the upload can be checked on
        // disk below.
        System.setProperty("storage.standin.dir", storage.path)
        val screen = openExportScreen("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Shared\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\" />")

        // Signed out, the package row tells what a package is and the size a free download may have
        screen.tapRow(4)
        // The limit is formatted the same way the dialog formats it, so the contains check matches
        // its text.
        val freeSize = formatByteSize(AppPreferences.projectPackageFreeUserMaxDownloadSize)
        assertTrue(message(ShadowDialog.getLatestDialog())!!.contains(screen.getString(R.string.membership_required_for_download_size, freeSize)))

        Robolectric.buildActivity(MyAccountActivity::class.java).setup().get().signInAsNewUser()
        // what a failed share left behind
        File(app.cacheDir, "projectPackageShare.amcp").writeText("left over")
        screen.tapRow(4)
        var link: String? = null
        // Only a message starting with https: counts; the size notice shown earlier would
        // otherwise still match as the latest dialog.
        waitUntil("link shown") { link = message(ShadowDialog.getLatestDialog())?.takeIf { it.startsWith("https:") }; link != null }

        // The link's target names the uploader and the package: .../share/u/<uid>/p/<id>
        val (_, _, uid, _, id) = Uri.parse(Uri.parse(link).getQueryParameter("link")).pathSegments
        // The destructuring skips the share, u and p segments and keeps the third and fifth as uid
        // and id.
        assertTrue(File(storage, "share/u/$uid/p/$id/projectfiles.zip").isFile)

        // ImportActivity's share branch, past the link's confirmation: download and import
        val importer = Robolectric.buildActivity(ImportActivity::class.java).setup().get()
        // The method is private, so reflection calls it directly with the two ids taken from the
        // link.
        ImportActivity::class.java.getDeclaredMethod("showDownloadDialog", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(importer, uid, id)
        // the copy is written on a worker thread: done once both files read whole
        fun titles() = ProjectFiles.projectFolder(app).listFiles()!!.map { runCatching { unserializeScene(it.readText()).title }.getOrNull() }
        waitUntil("imported") { titles().size == 2 && null !in titles() }

        // Both the exported project and its imported copy carry the title Shared.
        assertEquals(listOf("Shared", "Shared"), titles())
    }
}
