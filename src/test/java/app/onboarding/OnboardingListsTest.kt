/*
 * Checks the onboarding lists. TutorialAdapter and TipAdapter are bound into a RecyclerView laid
 * out by hand, and TutorialDetail is parsed from JSON. The home screen is fed from the Firestore
 * collections tutorials, sampleProjects, elements and tips. Project packages are zip files in
 * cacheDir, holding a serialized scene and an empty manifest and linked by file: URI. Downloading
 * a sample or picking an element imports its scene into the matching project list. Documents that
 * lack a field their reader needs are left out, and the rest still show.
 */
package app.onboarding

import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneType
import com.prinovo.app.motion.scene.serializer.serializeScene
import com.prinovo.motioz.R
import host.row
import host.startHome
import host.waitUntil
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class OnboardingListsTest {
    /**
     * The list is measured exactly at 1080×1920 and laid out, so the layout manager binds the
     * visible rows before the assertions read them.
     */
    private fun show(adapter: RecyclerView.Adapter<*>): RecyclerView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        activity.setContentView(list, FrameLayout.LayoutParams(1080, 1920))
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    @Test
    fun theTutorialListShowsItsRowsAndHidesMissingParts() {
        // Null fields hide their views: the first row has a title and a tip but null third and
        // fourth values, and the second row has only a description.
        val list = show(TutorialAdapter(arrayListOf(
            TutorialCommonGuideItem("Keyframes", "Tap the key button", null, null, "Tip below"),
            TutorialCommonGuideItem(null, "Only a description", null, null, null)),
            Robolectric.buildActivity(Activity::class.java).get()))

        assertEquals(2, list.childCount)
        val first = list.getChildAt(0)
        assertEquals("Keyframes", first.findViewById<TextView>(R.id.f4).text.toString())
        assertEquals("Tip below", first.findViewById<TextView>(R.id.c4).text.toString())
        // In the first row, whose third and fourth values are null, g4 is hidden.
        assertEquals(View.GONE, first.findViewById<View>(R.id.g4).visibility)
        val second = list.getChildAt(1)
        assertEquals(View.GONE, second.findViewById<View>(R.id.f4).visibility)
        assertEquals(View.GONE, second.findViewById<View>(R.id.c4).visibility)
    }

    @Test
    @Config(qualifiers = "ja")
    fun theTipListShowsTheTextOfTheDeviceLanguageElseEnglish() {
        val list = show(TipAdapter(arrayListOf(
            BenefitItem("https://example.com/a.png", mapOf("en" to "Layers", "ja" to "レイヤー"), mapOf("en" to "Stack them"))
        )))

        val row = list.getChildAt(0)
        assertEquals("レイヤー", row.findViewById<TextView>(R.id.ch).text.toString())
        // The description has no "ja" entry, so its English text is shown.
        assertEquals("Stack them", row.findViewById<TextView>(R.id.ah).text.toString())
    }

    @Test(expected = JSONException::class)
    fun aTutorialEntryWithoutItsPositionIsRefused() {
        // The JSON has no "pos" field, so the constructor throws JSONException.
        TutorialDetail(JSONObject("""{"image":"a.png","desc":{"en":"d"},"youtube":"x","title":{"en":"t"}}"""))
    }

    /** A project package holding one project [title] of [type], as a file: link. */
    private fun projectPackage(title: String, type: SceneType): String {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "$title.amproj")
        // The zip holds project.xml with the serialized scene, then a manifest.txt entry with no
        // bytes.
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("project.xml"))
            zip.write(serializeScene(Scene(title = title, type = type, width = 100, height = 100)).toByteArray())
            zip.putNextEntry(ZipEntry("manifest.txt"))
        }
        return Uri.fromFile(file).toString()
    }

    @Test
    fun theHomeScreenListsTheBackEndsEntriesAndAPickedSampleOrElementLandsInTheProjectLists() {
        val db = FirebaseFirestore.getInstance()
        val image = "file:///none.png"
        // Adds two valid documents to each collection, with pos or newTimestamp set to i so that
        // the order is known.
        for (i in 1..2) {
            db.collection("tutorials").document("t$i").set(mapOf("image" to image, "youtube" to "https://video.example/$i",
                "pos" to i, "title" to mapOf("en" to "Tutorial $i"), "desc" to mapOf("en" to "Step $i")))
            db.collection("sampleProjects").document("s$i").set(mapOf("projectLink" to projectPackage("Sample $i", SceneType.SCENE),
                "image" to image, "textColor" to "#FFFFFF", "pos" to i, "title" to mapOf("en" to "Sample $i")))
            db.collection("elements").document("e$i").set(mapOf("title" to "Element $i", "thumbnail" to image,
                "download" to projectPackage("Element $i", SceneType.ELEMENT), "new" to true, "newTimestamp" to i))
        }
        // a document that its reader refuses is left out, and the others show
        db.collection("tutorials").document("t3").set(mapOf("image" to image, "youtube" to "https://video.example/3",
            "title" to mapOf("en" to "Tutorial 3"), "desc" to mapOf("en" to "Step 3")))
        // This sample has no "textColor" field, and tutorial t3 above has no "pos" field; the test
        // expects each list to still show only two rows.
        db.collection("sampleProjects").document("s3").set(mapOf("projectLink" to projectPackage("Sample 3", SceneType.SCENE),
            "image" to image, "pos" to 3, "title" to mapOf("en" to "Sample 3")))
        db.collection("tips").document("tip").set(mapOf("imageUrl" to image, "title" to mapOf("en" to "Layers"), "description" to mapOf("en" to "Stack them")))
        val home = startHome()
        val tutorials = home.findViewById<RecyclerView>(R.id.tutorialList)
        val samples = home.findViewById<RecyclerView>(R.id.sampleProjectList)
        // The home screen loads its lists asynchronously, so the test waits until all three
        // adapters are set.
        waitUntil { tutorials.adapter != null && samples.adapter != null && home.findViewById<RecyclerView>(R.id.tipList).adapter != null }

        assertEquals(2, tutorials.adapter!!.itemCount)
        assertEquals(2, samples.adapter!!.itemCount)
        // Rows follow pos order.
        assertEquals(listOf("Tutorial 1", "Tutorial 2"), (0..1).map { row(tutorials, it).findViewById<TextView>(R.id.f4).text.toString() })
        assertEquals(listOf("Sample 1", "Sample 2"), (0..1).map { row(samples, it).findViewById<TextView>(R.id.title).text.toString() })
        assertEquals("Layers", row(home.findViewById(R.id.tipList), 0).findViewById<TextView>(R.id.ch).text.toString())
        // Row 1 is Sample 2, whose package is downloaded and imported.
        row(samples, 1).findViewById<View>(R.id.downloadButton).performClick()
        val projects = home.findViewById<View>(R.id.projectsContainer).findViewById<RecyclerView>(R.id.projectListRecycler)
        // Importing adds exactly one project to the project list.
        waitUntil("the sample in the project list") { projects.adapter?.itemCount == 1 }
        assertEquals("Sample 2", row(projects, 0).findViewById<TextView>(R.id.projectTitle).text.toString())

        // Switches to the elements tab, which has its own container and list.
        home.findViewById<View>(R.id.elementsTab).performClick()
        val elements = home.findViewById<View>(R.id.elementsContainer).findViewById<RecyclerView>(R.id.projectListRecycler)
        waitUntil { elements.adapter != null }
        val library = row(elements, 0).findViewById<RecyclerView>(R.id.quickDownloadList)
        // Row 0 of the elements list hosts the quick-download library, which holds three rows for
        // the two element documents.
        assertEquals(3, library.adapter!!.itemCount)
        row(library, 2).performClick()
        // After the import, the elements list holds the library row at 0 and the new element at 1.
        waitUntil("the element in the elements list") { elements.adapter?.itemCount == 2 }
        assertEquals("Element 2", row(elements, 1).findViewById<TextView>(R.id.projectTitle).text.toString())
    }
}
