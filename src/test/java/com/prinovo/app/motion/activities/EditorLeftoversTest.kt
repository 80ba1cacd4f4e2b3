package com.prinovo.app.motion.activities

import host.openEditor
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import androidx.appcompat.app.AlertDialog
import app.core.ProjectFiles
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EditorLeftoversTest {
    private fun open(id: String, body: String): EditActivity {
        val activity = openEditor(id, "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Clip\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\">\n" +
            body + "</scene>")
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun updatingLinkedProjectsNestsTheirNewerScene() {
        val linked = "55555555-0000-0000-0000-000000000061"
        ProjectFiles.projectFile(RuntimeEnvironment.getApplication(), linked).writeText("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Logo v2\" type=\"scene\" width=\"640\" height=\"360\" fphs=\"3000\" totalTime=\"1000\" modifiedTime=\"2000\">\n" +
            "    <shape id=\"1\" label=\"Mark\" startTime=\"0\" endTime=\"1000\" />\n" +
            "</scene>")
        val activity = open("55555555-0000-0000-0000-000000000062",
            "    <scene id=\"1\" label=\"Logo\" startTime=\"0\" endTime=\"2000\" linkedScene=\"$linked\">\n" +
            "        <scene formatVersion=\"105\" title=\"Logo v1\" type=\"scene\" width=\"640\" height=\"360\" fphs=\"3000\" totalTime=\"1000\" modifiedTime=\"1000\" />\n" +
            "    </scene>\n")

        // the linked project was saved after the layer took it: the editor asks, and Update takes it in
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val nested = activity.sceneHolder.scene.elements[0].nestedScene
        assertEquals("Logo v2" to listOf("Mark"), nested.title to nested.elements.map { it.label })
        assertFalse(ask.isShowing)
        assertFalse(activity.progressDialog!!.isShowing)

        activity.undoManager.undo()
        assertEquals("Logo v1", activity.sceneHolder.scene.elements[0].nestedScene.title)
    }

    @Test
    fun aTapOnThePreviewGuideEndsTheSelectionButADragDoesNot() {
        val activity = open("55555555-0000-0000-0000-000000000063", "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n")
        val guide = activity.findViewById<android.view.View>(com.prinovo.motioz.R.id.surfaceView)
        val listener = PreviewGuideTouchListener(Ref.FloatRef(), Ref.FloatRef(), activity)
        fun touch(upAt: Float) {
            listener.onTouch(guide, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
            listener.onTouch(guide, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, upAt, 100f, 0))
        }
        activity.onItemTapped(1)
        touch(200f)
        assertEquals(setOf(1L), activity.sceneHolder.selection.selectedElements)
        touch(101f)
        assertTrue(activity.sceneHolder.selection.selectedElements.isEmpty())
    }
}
