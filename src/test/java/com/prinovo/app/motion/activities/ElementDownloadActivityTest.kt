/*
 * Tests the element download screen, which lists a published element library and imports the
 * picked entry as a project. A hand-built package zip holds one serialized element scene and a
 * manifest entry. The test publishes a library whose second recommendation points at that zip,
 * taps it, and polls until the activity finishes. It then reads back the project folder.
 */
package com.prinovo.app.motion.activities

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.ProjectFiles
import app.onboarding.ElementLibrary
import app.onboarding.ElementLibraryLoader
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneType
import com.prinovo.app.motion.scene.serializer.serializeScene
import com.prinovo.app.motion.scene.serializer.unserializeScene
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ElementDownloadActivityTest {
    @Test
    fun listsTheLibraryAndImportsThePickedElement() {
        val app = RuntimeEnvironment.getApplication()
        // The package holds the scene XML plus an empty manifest.txt entry.
        val pkg = File(app.cacheDir, "badge.amproj")
        ZipOutputStream(pkg.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("badge.xml"))
            zip.write(serializeScene(Scene(title = "Badge", type = SceneType.ELEMENT, width = 100, height = 100)).toByteArray())
            zip.putNextEntry(ZipEntry("manifest.txt"))
        }
        // The "Star" recommendation points at a file that is never written, so only "Badge" at
        // adapter position 1 can be imported.
        ElementLibraryLoader.publish(ElementLibrary(listOf(
            ElementLibrary.Recommendation("Star", "", Uri.fromFile(File(app.cacheDir, "star.amproj")).toString(), "s", false, 0),
            ElementLibrary.Recommendation("Badge", "", Uri.fromFile(pkg).toString(), "b", true, 0)), 0))

        val controller = Robolectric.buildActivity(ElementDownloadActivity::class.java).setup()
        // The activity's content view's first child is taken as the list, since no id is used to
        // find it.
        val list = controller.get().window.decorView.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as RecyclerView }
        // Measure and layout are needed before findViewHolderForAdapterPosition can return a
        // holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        assertEquals("Badge", (list.findViewHolderForAdapterPosition(1)!!.itemView as TextView).text.toString())
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        // The import runs off the main thread and ends by finishing the activity, so the loop
        // idles the main looper every 5 ms; after 20 s, check throws IllegalStateException and
        // fails the test.
        val end = System.currentTimeMillis() + 20_000
        while (!controller.get().isFinishing) {
            check(System.currentTimeMillis() < end)
            Thread.sleep(5); shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        // Exactly one project is expected, so the unreachable Star entry added nothing.
        val imported = ProjectFiles.projectFolder(app).listFiles()!!.map { unserializeScene(it.readText()) }
        assertEquals(listOf("Badge" to SceneType.ELEMENT), imported.map { it.title to it.type })
    }
}
