/*
 * Opens the editor on a scene where Child's parent is A and Grandchild's parent is Child, selects
 * A and opens the parent picker. The test checks which rows are enabled, picks Other, and confirms
 * the new parent in memory and in the saved project after pause.
 */
package app.layers

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.ProjectFiles
import com.prinovo.app.motion.scene.serializer.unserializeScene
import com.prinovo.motioz.R
import host.editorController
import host.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LayerParentMenuTest {
    @Test
    fun theParentButtonOffersOtherLayersRefusesTheLayerAndItsChildrenAndThePickIsSaved() {
        // Four shapes, with parent chain 3 → 2 → 1 and shape 4 standalone.
        val controller = editorController("55555555-0000-0000-0000-000000000071", "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Clip\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\">\n" +
            "    <shape id=\"1\" label=\"A\" startTime=\"0\" endTime=\"1000\" />\n" +
            "    <shape id=\"2\" label=\"Child\" startTime=\"0\" endTime=\"1000\" parent=\"1\" />\n" +
            "    <shape id=\"3\" label=\"Grandchild\" startTime=\"0\" endTime=\"1000\" parent=\"2\" />\n" +
            "    <shape id=\"4\" label=\"Other\" startTime=\"0\" endTime=\"1000\" />\n</scene>")
        val activity = controller.get()
        waitUntil { true }
        // the layer list shows the top layer first: A is the last row
        activity.findViewById<RecyclerView>(R.id.layerList).getChildAt(3).performClick()
        // Opens the picker as a popup, which is reached below through the shadow application.
        activity.findViewById<View>(R.id.parentButton).performClick()

        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.layerList)
        // The popup list is not laid out by itself, so it is measured and laid out to create its
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 600, 1200)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // Rows run top layer first. Only Other is enabled: A itself and its descendants would make
        // a loop in the parent chain.
        assertEquals(listOf("Other" to true, "Grandchild" to false, "Child" to false, "A" to false),
            rows.map { it.findViewById<TextView>(R.id.layerName).text.toString() to it.isEnabled })
        rows[0].performClick()

        // elements[0] is A, now parented to Other, id 4.
        assertEquals(4L, activity.sceneHolder.scene.elements[0].parent)
        // Pausing the activity saves the project, which the next line reads back.
        controller.pause()
        assertEquals(4L, unserializeScene(ProjectFiles.projectFile(activity, activity.projectID).readText()).elements[0].parent)
    }
}
