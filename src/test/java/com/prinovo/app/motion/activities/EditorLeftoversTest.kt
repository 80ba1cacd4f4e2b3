/*
 * Checks that the editor notices when a linked project has changed since it was nested into
 * another project. The test first edits and pauses the linked project in its own editor, then
 * opens the nesting project and accepts the update dialog. It compares the nested scene before and
 * after an undo.
 */
package com.prinovo.app.motion.activities

import host.editorController
import host.openEditor
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EditorLeftoversTest {
    /**
     * Wraps the given elements in a scene titled "Clip" that is 2000 ms long, then idles the main
     * looper so work posted during startup has run before the caller asserts.
     */
    private fun open(id: String, body: String): EditActivity {
        val activity = openEditor(id, "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Clip\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\">\n" +
            body + "</scene>")
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun anEditedLinkedProjectIsOfferedToTheProjectThatNestsIt() {
        // the linked project opened, a layer hidden on its timeline, and left: saving dates the change
        val linked = "55555555-0000-0000-0000-000000000061"
        // A controller rather than an activity is kept here, so that the editor can be paused
        // later to trigger the save.
        val editing = editorController(linked, "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Logo v2\" type=\"scene\" width=\"640\" height=\"360\" fphs=\"3000\" totalTime=\"1000\" modifiedTime=\"1000\">\n" +
            "    <shape id=\"1\" label=\"Mark\" startTime=\"0\" endTime=\"1000\" />\n" +
            "</scene>")
        shadowOf(Looper.getMainLooper()).idle()
        // Tapping the first layer brings up its timeline, and adapter position 1 of the timeline
        // holds that layer's header row.
        editing.get().findViewById<RecyclerView>(R.id.layerList).getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val header = editing.get().findViewById<RecyclerView>(R.id.timelineRecycler).findViewHolderForAdapterPosition(1)!!.itemView
        // A raw ACTION_DOWN is dispatched because the visibility button reacts to touches; this
        // hides the "Mark" layer.
        header.findViewById<View>(R.id.visibilityButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        editing.pause()

        // The embedded copy still carries modifiedTime 1000, while the linked project's save has
        // just dated it later, so the editor sees the link as newer.
        val activity = open("55555555-0000-0000-0000-000000000062",
            "    <scene id=\"1\" label=\"Logo\" startTime=\"0\" endTime=\"2000\" linkedScene=\"$linked\">\n" +
            "        <scene formatVersion=\"105\" title=\"Logo v1\" type=\"scene\" width=\"640\" height=\"360\" fphs=\"3000\" totalTime=\"1000\" modifiedTime=\"1000\" />\n" +
            "    </scene>\n")

        // the editor asks, and Update takes the newer scene in
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button is Update, which replaces the embedded copy with the saved linked
        // scene.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val nested = activity.sceneHolder.scene.elements[0].nestedScene
        assertEquals(Triple("Logo v2", listOf("Mark"), true), Triple(nested.title, nested.elements.map { it.label }, nested.elements[0].hidden))
        assertFalse(ask.isShowing)
        // Both the question and the progress dialog must be closed once the update is done.
        assertFalse(activity.progressDialog!!.isShowing)

        // Undo brings back "Logo v1", so the update was recorded as one undoable step.
        activity.undoManager.undo()
        assertEquals("Logo v1", activity.sceneHolder.scene.elements[0].nestedScene.title)
    }
}
