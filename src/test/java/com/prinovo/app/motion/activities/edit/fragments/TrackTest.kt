package com.prinovo.app.motion.activities.edit.fragments

import host.openEditor
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import com.prinovo.app.motion.activities.EditActivity
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.StrokeCap
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.motioz.R
import com.prinovo.widget.ValueSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TrackTest {
    private lateinit var activity: EditActivity
    private lateinit var track: Track

    @Before
    fun openProject() {
        activity = openEditor("77777777-0000-0000-0000-000000000002",
            "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
                "<scene formatVersion=\"105\" title=\"Fx\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\">\n" +
                "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n" +
                "</scene>")
        activity.onItemTapped(1)
        activity.findViewById<View>(R.id.trackButton).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        track = activity.supportFragmentManager.findFragmentByTag("Track") as Track
    }

    private fun box(): SceneElement = activity.sceneHolder.scene.elements[0]
    private fun <T : View> find(id: Int): T = track.requireView().findViewById(id)

    @Test
    fun strokeTabChangesColourWidthAndCap() {
        find<Switch>(R.id.decorationEnabled).performClick()
        find<ValueSpinner>(R.id.decorationSize).onValueChanged!!(12)
        ColorChangeListener(track).onColorChanged(0xFF0000FF.toInt())
        find<View>(R.id.decorationCap).performClick()
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(StrokeCap.Round.ordinal)
        ShadowLooper.idleMainLooper()

        val stroke = box().stroke
        assertTrue(stroke.enabled)
        assertEquals(12f, stroke.size.valueAtTime(0f), 0f)
        assertEquals(SolidColor(0f, 0f, 1f, 1f), stroke.color.valueAtTime(0f))
        assertEquals(StrokeCap.Round, stroke.cap)
        // the same button closes the panel
        activity.findViewById<View>(R.id.trackButton).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        assertNull(activity.supportFragmentManager.findFragmentByTag("Track"))
    }

    @Test
    fun borderAndDropShadowTabsChangeSizeAndOffset() {
        find<View>(R.id.tab_border).performClick()
        find<ValueSpinner>(R.id.decorationSize).onValueChanged!!(3)
        assertEquals(3f, box().borders.single().size.valueAtTime(0f), 0f)

        find<View>(R.id.tab_drop_shadow).performClick()
        find<ValueSpinner>(R.id.decorationSize).onValueChanged!!(5)
        find<View>(R.id.decorationOffsetY).performClick()
        (find<LinearLayout>(R.id.decorationOffset).getChildAt(2) as ValueSpinner).onValueChanged!!(7)
        assertEquals(5f, box().dropShadow.size.valueAtTime(0f), 0f)
        assertEquals(Vector2D(0f, 7f), box().dropShadow.offset.valueAtTime(0f))
        assertEquals(0f, box().stroke.size.valueAtTime(0f), 0f)
    }
}
