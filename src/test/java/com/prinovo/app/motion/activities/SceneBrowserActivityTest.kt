/*
 * Covers the project browser: it lists saved projects of one type newest first, returns a tapped
 * project to the editor as a linked nested-scene layer, and switches to elements from the
 * navigation drawer. Projects are written straight to disk in the serializer's XML with a chosen
 * modification time. The browser reads them on a background thread, so the rows helper polls the
 * main looper until the expected count appears and then lays the list out for the title reads.
 */
package com.prinovo.app.motion.activities

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.ProjectFiles
import com.prinovo.app.motion.scene.SceneElementType
import host.openEditor
import java.util.UUID
import com.google.android.material.navigation.NavigationView
import com.prinovo.motioz.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SceneBrowserActivityTest {
    /** A project file written by hand, in the format the scene serializer reads. */
    private fun project(id: String, modified: Long, title: String, type: String) =
        ProjectFiles.projectFile(RuntimeEnvironment.getApplication(), id).apply {
            // Only the title and type vary between files; the type decides whether a file is
            // listed as a project or as an element.
            writeText("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
                "<scene formatVersion=\"105\" title=\"$title\" type=\"$type\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\" />")
            // The list orders by this time, larger values first.
            setLastModified(modified)
        }

    /** Runs the main looper until the list shows [count] rows: the files are read on a background thread. */
    private fun SceneBrowserActivity.rows(count: Int): RecyclerView {
        val rv = findViewById<RecyclerView>(R.id.sceneBrowserRecycler)
        // A ten-second deadline makes a list that never reaches the count fail the test instead of
        // hanging it.
        val end = System.currentTimeMillis() + 10_000
        while (rv.adapter?.itemCount != count) {
            check(System.currentTimeMillis() < end) { "the list never showed $count rows" }
            // The short sleep gives the background reader time between looper drains.
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // An exact 1080 by 1920 layout makes view holders exist for the rows that title() reads.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv
    }

    /**
     * Works only on a laid-out row: an absent view holder makes the !! throw.
     */
    private fun RecyclerView.title(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.projectTitle).text.toString()

    @Test
    fun theEditorsProjectButtonListsTheProjectsAndTheTappedOneBecomesALinkedLayer() {
        project("44444444-0000-0000-0000-000000000001", 2_000_000L, "Newer", "scene")
        project("44444444-0000-0000-0000-000000000002", 1_000_000L, "Older", "scene")
        project("44444444-0000-0000-0000-000000000003", 3_000_000L, "Logo", "element")
        val editor = openEditor("44444444-0000-0000-0000-000000000004", "<scene formatVersion=\"105\" title=\"Main\" type=\"element\" " +
            "width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"4000\" />")
        editor.findViewById<View>(R.id.addSceneButton).performClick()
        val started = shadowOf(editor).nextStartedActivityForResult
        val activity = Robolectric.buildActivity(SceneBrowserActivity::class.java, started.intent).setup().get()

        // Only two rows: the element Logo is left out, and Newer at 2,000,000 sorts ahead of Older
        // at 1,000,000.
        val rv = activity.rows(2)
        assertEquals(listOf("Newer", "Older"), listOf(rv.title(0), rv.title(1)))
        // Tapping a row is expected to finish the browser with the picked project as its result.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(true, activity.isFinishing)
        shadowOf(editor).receiveResult(started.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)

        // The editor was opened with no elements, so single() finds the new layer.
        val layer = editor.sceneHolder.scene.elements.single()
        // The layer spans 0 to 2000, the picked project's totalTime, and links to it by the
        // project's UUID.
        assertEquals(listOf(SceneElementType.Scene, "Older", 0, 2000, UUID.fromString("44444444-0000-0000-0000-000000000002")),
            listOf(layer.type, layer.nestedScene.title, layer.startTime, layer.endTime, layer.linkedSceneUUID))
    }

    @Test
    fun theDrawerSwitchesToTheElements() {
        project("55555555-0000-0000-0000-000000000001", 1_000_000L, "Intro", "scene")
        project("55555555-0000-0000-0000-000000000002", 2_000_000L, "Logo", "element")
        project("55555555-0000-0000-0000-000000000003", 3_000_000L, "Badge", "element")
        val activity = Robolectric.buildActivity(SceneBrowserActivity::class.java).setup().get()
        // The browser opens on projects, where only Intro is of type scene.
        assertEquals("Projects", activity.findViewById<TextView>(R.id.toolbar_titletext).text.toString())
        activity.rows(1)

        val menu = activity.findViewById<NavigationView>(R.id.scenebrowser_navigation_view).menu
        // The drawer item is triggered through its menu without opening the drawer.
        menu.performIdentifierAction(R.id.scenebrowser_elements, 0)

        assertEquals("My Elements", activity.findViewById<TextView>(R.id.toolbar_titletext).text.toString())
        val elements = activity.rows(2)
        // Badge at 3,000,000 comes before Logo at 2,000,000, and the scene Intro is no longer
        // listed.
        assertEquals(listOf("Badge", "Logo"), listOf(elements.title(0), elements.title(1)))
    }
}
