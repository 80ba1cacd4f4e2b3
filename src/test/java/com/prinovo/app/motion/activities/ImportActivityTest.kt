/*
 * Tests ImportActivity with each kind of incoming file: an exported package, a zip of project XML
 * files, a single XML file and a file that is not a project. Helpers build the SEND or VIEW
 * intent, launch the activity, confirm the package dialog when one appears, and parse every file
 * in the project folder. Package imports are checked for copied media, reuse of that media on a
 * second import, and a manifest path that leaves the media folder.
 */
package com.prinovo.app.motion.activities

import host.waitUntil
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import app.core.ContextProvider
import app.core.ProjectFiles
import app.export.ScenePackager
import com.prinovo.app.motion.scene.FillType
import com.prinovo.app.motion.scene.MediaUriInfo
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneElementType
import com.prinovo.app.motion.scene.serializer.serializeScene
import com.prinovo.app.motion.scene.serializer.unserializeScene
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ImportActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A minimal 1280 x 720, 2000 ms scene with only a title set, serialized to XML.
     */
    private fun projectXml(title: String) = serializeScene(Scene(title = title, width = 1280, height = 720, totalTime = 2000))

    /**
     * SEND carries the file in EXTRA_STREAM, while any other action carries it as the intent data.
     * setDataAndType sets the data and type together, because setType alone would clear the data.
     */
    private fun importThrough(action: String, uri: Uri, mime: String?): ImportActivity {
        val intent = Intent(action).setType(mime)
        if (action == Intent.ACTION_SEND) intent.putExtra(Intent.EXTRA_STREAM, uri) else intent.setDataAndType(uri, mime)
        return Robolectric.buildActivity(ImportActivity::class.java, intent).setup().get()
    }

    /**
     * Package imports ask for confirmation first; the test accepts it and then waits for the
     * activity to finish, which marks the end of the import.
     */
    private fun confirmAndWait(activity: ImportActivity) {
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("import finished") { activity.isFinishing }
    }

    /**
     * Parses each file in the project folder as a scene, so it fails on any file that isn't a
     * valid project.
     */
    private fun scenes() = ProjectFiles.projectFolder(app).listFiles()!!.map { unserializeScene(it.readText()) }

    @Test
    fun anExportedPackageImportsAsANewProjectWithItsImageEachTime() {
        val image = File(app.cacheDir, "photo.png")
        // An 8 x 8 PNG to act as the layer's media, whose bytes are compared after import.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())
        val imageUri = Uri.fromFile(image)
        // The first layer is filled from the image's file URI, and mediaInfo describes that URI,
        // which is what the packager works from.
        val scene = Scene(title = "Two layers", width = 1280, height = 720, totalTime = 2000,
            elements = listOf(
                SceneElement(SceneElementType.Shape, 0, 2000, 1L, label = "photo.png", fillImage = imageUri, fillType = FillType.MEDIA),
                SceneElement(SceneElementType.Shape, 0, 2000, 2L, label = "box")),
            mediaInfo = mapOf(imageUri to MediaUriInfo(imageUri, "photo.png", mime = "image/png", size = image.length())))
        val projectFile = File(app.cacheDir, "p1.xml").apply { writeText(serializeScene(scene)) }
        val pkg = File(app.cacheDir, "out/Two layers.amproj")

        var done = false
        // The packager gets one entry, "p1". The progress and error callbacks are ignored, and
        // only completion sets done.
        ScenePackager().apply { addEntry("p1", projectFile) }
            .exportPackage(ContextProvider(app), pkg, { _, _ -> }, { _, _ -> }) { _, _ -> done = true }
        waitUntil("package written") { done }
        // Deleting the source project means the import can only get its data from the package.
        projectFile.delete()

        confirmAndWait(importThrough(Intent.ACTION_SEND, Uri.fromFile(pkg), "application/octet-stream"))

        val imported = scenes().single()
        assertEquals("Two layers", imported.title)
        assertEquals(listOf("photo.png", "box"), imported.elements.map { it.label })
        val media = imported.elements[0].fillImage!!
        // Imported media is rewritten to an "am" URI whose scheme-specific part is a file name
        // inside the media folder.
        assertEquals("am", media.scheme)
        val copied = File(ProjectFiles.mediaFolder(app), media.schemeSpecificPart)
        assertTrue(copied.exists())
        assertTrue(copied.readBytes().contentEquals(image.readBytes()))

        // Imported again, the second project uses the copy already there
        confirmAndWait(importThrough(Intent.ACTION_SEND, Uri.fromFile(pkg), "application/octet-stream"))
        // The second project points at the same media URI, so the existing copy was reused rather
        // than copied again.
        assertEquals(listOf(media, media), scenes().map { it.elements[0].fillImage })
    }

    @Test
    fun aManifestPathOutsideTheMediaFolderWritesNothingThere() {
        val pkg = File(app.cacheDir, "bad.amproj")
        // The manifest line names a path that climbs out of the media folder, for the photo.png
        // entry.
        ZipOutputStream(pkg.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("photo.png")); zip.write(byteArrayOf(1, 2, 3))
            zip.putNextEntry(ZipEntry("manifest.txt")); zip.write("../../evil:photo.png".toByteArray())
        }

        confirmAndWait(importThrough(Intent.ACTION_VIEW, Uri.fromFile(pkg), "application/octet-stream"))

        // Neither the app's data directory, nor its files directory, nor the media folder may
        // receive a file.
        assertEquals(false, File(app.filesDir.parentFile, "evil.png").exists())
        assertEquals(false, File(app.filesDir, "evil.png").exists())
        assertEquals(0, ProjectFiles.mediaFolder(app).list()!!.size)
    }

    @Test
    fun aZipOfTwoProjectsImportsBoth() {
        val zipFile = File(app.cacheDir, "projects.zip")
        ZipOutputStream(zipFile.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("a.xml")); zip.write(projectXml("A").toByteArray())
            zip.putNextEntry(ZipEntry("b.xml")); zip.write(projectXml("B").toByteArray())
        }

        // A zip of bare XML files imports without a confirmation dialog, and the results are
        // checked as soon as setup returns.
        importThrough(Intent.ACTION_SEND, Uri.fromFile(zipFile), "application/zip")

        assertEquals("Imported 2 Projects", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("A", "B"), scenes().map { it.title }.toSet())
    }

    @Test
    fun oneProjectXmlThroughView() {
        val xml = File(app.cacheDir, "one.xml").apply { writeText(projectXml("Solo")) }

        importThrough(Intent.ACTION_VIEW, Uri.fromFile(xml), "text/xml")

        assertEquals("Imported Project", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Solo"), scenes().map { it.title })
    }

    @Test
    fun aFileThatIsNotAProjectGivesTheErrorMessage() {
        val xml = File(app.cacheDir, "notes.xml").apply { writeText("just some notes") }

        importThrough(Intent.ACTION_SEND, Uri.fromFile(xml), "text/xml")

        // The import shows the damaged-file message with its code, and nothing is written to the
        // project folder.
        assertEquals("The project file is damaged (IA-P001)", ShadowToast.getTextOfLatestToast())
        assertEquals(0, ProjectFiles.projectFolder(app).list()!!.size)
    }
}
