package app.project.share

import host.waitUntil
import android.graphics.Bitmap
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import app.core.ProjectFiles
import app.export.ScenePackager
import com.prinovo.app.motion.activities.ImportActivity
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.serializer.serializeScene
import com.prinovo.app.motion.scene.serializer.unserializeScene
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ProjectShareTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aSharedProjectComesBackThroughItsLink() {
        val storage = Files.createTempDirectory("storage").toFile()
        System.setProperty("storage.standin.dir", storage.path)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0"
        if (AppPreferences.deviceID.isBlank()) AppPreferences.deviceID = "device-1"
        ProjectFiles.projectFile(app, "p1").writeText(serializeScene(Scene(title = "Shared", width = 1280, height = 720, totalTime = 2000)))

        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ProjectShareActions.PackageUploader.upload(PcvModel(activity, listOf("p1")), object : PackageUploadCallback {
            override val thumbnails = ThumbnailSet(jpeg, jpeg, jpeg, jpeg)
            override fun getScenePackager() = ScenePackager().apply { addEntry("p1", ProjectFiles.projectFile(app, "p1")) }
            override fun onProjectMissing() {}
            override fun showUploadProgress() {}
        })
        waitUntil("link made") { packageLinkCache.isNotEmpty() }

        // The link's target names the uploader and the package: .../share/u/<uid>/p/<id>
        val target = Uri.parse(Uri.parse(packageLinkCache.values.single()).getQueryParameter("link"))
        val (_, _, uid, _, id) = target.pathSegments
        assertTrue(File(storage, "share/u/$uid/p/$id/projectfiles.zip").isFile)

        // ImportActivity's share branch, past the link's confirmation: download and import
        val importer = Robolectric.buildActivity(ImportActivity::class.java).setup().get()
        ImportActivity::class.java.getDeclaredMethod("showDownloadDialog", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(importer, uid, id)
        // the copy is written on a worker thread: done once both files read whole
        fun titles() = ProjectFiles.projectFolder(app).listFiles()!!.map { runCatching { unserializeScene(it.readText()).title }.getOrNull() }
        waitUntil("imported") { titles().size == 2 && null !in titles() }

        assertEquals(listOf("Shared", "Shared"), titles())
    }
}
