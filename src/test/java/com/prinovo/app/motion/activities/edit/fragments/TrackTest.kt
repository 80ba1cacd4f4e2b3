/*
 * Robolectric UI tests for the layer panel tagged "Track". Each test opens an editor on a
 * one-shape scene, selects the shape and taps the Stroke & border button. It then edits stroke,
 * border and drop-shadow settings through taps, drags and list dialogs. Results are read back from
 * the saved project, so the tests check what the edits persist, not what the views show. The panel
 * is looked up by tag on every use, so it only works while that fragment is attached.
 */
package com.prinovo.app.motion.activities.edit.fragments

import host.drag
import host.openEditor
import host.pickInFullScreenPicker
import host.saved
import host.tap
import host.waitUntil
import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import app.frames.ColorPickerDialog
import com.prinovo.app.motion.activities.EditActivity
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.StrokeCap
import com.prinovo.app.motion.scene.StrokeJoin
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.motioz.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TrackTest {
    private lateinit var activity: EditActivity
    /**
     * Looked up afresh on every access; once the panel closes, the fragment is gone and the !!
     * throws.
     */
    private val panel get() = activity.supportFragmentManager.findFragmentByTag("Track")!!.requireView()

    /** The layer panel's Stroke & border button, tapped through the window. */
    private fun strokeAndBorder() {
        tap(activity.supportFragmentManager.findFragmentByTag("EditFragment")!!.requireView().findViewById(R.id.trackButton))
        // Runs the fragment transaction the tap queued, so the Track fragment is attached or
        // removed before the next lookup by tag.
        activity.supportFragmentManager.executePendingTransactions()
    }

    @Before
    fun openProject() {
        activity = openEditor("77777777-0000-0000-0000-000000000002",
            "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
                "<scene formatVersion=\"105\" title=\"Fx\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\">\n" +
                "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n" +
                "</scene>")
        // Passes 1, the same id the scene XML gives its Box shape, before the panel is opened for
        // it.
        activity.onItemTapped(1)
        strokeAndBorder()
    }

    /** Picks item [index] of the list that the row [id] opens. */
    private fun choose(id: Int, index: Int) {
        tap(panel.findViewById(id))
        // The index is a position in the dialog's list. Callers pass an enum ordinal, which
        // assumes the list follows the enum's order.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(index)
        // Lets the click handler and the dialog dismissal run before the next step reads the panel
        // or the saved scene.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun strokeTabSetsWidthCapJoinAndAColourFromMoreColoursThenCloses() {
        // it opens under the other panels, scrolled into sight whole
        waitUntil("the panel shows") { Rect().let { panel.height > 0 && panel.getLocalVisibleRect(it) && it.height() == panel.height } }
        tap(panel.findViewById(R.id.decorationEnabled))
        // twelve ticks to the left
        drag(panel.findViewById(R.id.decorationSize), -12 * 8f)
        choose(R.id.decorationCap, StrokeCap.Round.ordinal)
        choose(R.id.decorationJoin, StrokeJoin.values().last().ordinal)
        tap(panel.findViewById(R.id.colorView))
        // 0xFF0000FF is opaque blue in ARGB, which is why the saved colour is expected as
        // SolidColor(0, 0, 1, 1).
        pickInFullScreenPicker(activity, shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow as ColorPickerDialog, 0xFF0000FF.toInt())

        val stroke = saved(activity).elements[0].stroke
        assertTrue(stroke.enabled)
        assertEquals(12f, stroke.size.valueAtTime(0f), 0f)
        assertEquals(SolidColor(0f, 0f, 1f, 1f), stroke.color.valueAtTime(0f))
        assertEquals(StrokeCap.Round, stroke.cap)
        assertEquals(StrokeJoin.values().last(), stroke.join)
        // the same button closes the panel
        strokeAndBorder()
        assertNull(activity.supportFragmentManager.findFragmentByTag("Track"))
    }

    @Test
    fun borderAndDropShadowTabsSetSizeAndOffset() {
        tap(panel.findViewById(R.id.tab_border))
        drag(panel.findViewById(R.id.decorationSize), -3 * 8f)
        // "More colours" opens the picker from the border tab too
        tap(panel.findViewById(R.id.colorView))
        pickInFullScreenPicker(activity, shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow as ColorPickerDialog, 0xFF00FF00.toInt())
        tap(panel.findViewById(R.id.tab_drop_shadow))
        drag(panel.findViewById(R.id.decorationSize), -5 * 8f)
        tap(panel.findViewById(R.id.decorationOffsetY))
        // The third child of the offset row is dragged after the Y toggle, and the expected result
        // is Vector2D(0, 7), with X left at 0.
        drag(panel.findViewById<LinearLayout>(R.id.decorationOffset).getChildAt(2), -7 * 8f)

        val box = saved(activity).elements[0]
        assertEquals(3f, box.borders.single().size.valueAtTime(0f), 0f)
        assertEquals(SolidColor(0f, 1f, 0f, 1f), box.borders.single().color.valueAtTime(0f))
        assertEquals(5f, box.dropShadow.size.valueAtTime(0f), 0f)
        assertEquals(Vector2D(0f, 7f), box.dropShadow.offset.valueAtTime(0f))
        // The stroke size is expected to stay 0 because this test never opened the stroke tab: the
        // shared size slider's drags went only to the border and the shadow.
        assertEquals(0f, box.stroke.size.valueAtTime(0f), 0f)
    }
}
