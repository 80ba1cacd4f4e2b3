/*
 * Opens the editor on a one-layer project whose rotation track has a cubic-bezier easing on its
 * first keyframe and whose opacity track has three keyframes with none. It selects the layer and
 * opens the easing editor, which is found by the fragment tag "EasingEditor". Each menu choice
 * taps easingMenuButton and clicks a row of the shown menu by index, so the row numbers follow the
 * menu's order. The test checks the clipboard text after copying and the easings on all keyframes
 * after pasting.
 */
package app.motion.ui

import host.openEditor
import android.content.ClipData
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.core.ProjectFiles
import com.prinovo.app.motion.easing.CubicBezierEasing
import com.prinovo.motioz.R
import host.shownMenu
import host.tap
import host.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EasingEditorFragmentTest {
    @Test
    fun theEasingButtonsEditorCopiesTheCurvePastesItToAllKeyframesAndRefusesAPremiumCopy() {
        val activity = openEditor("55555555-0000-0000-0000-000000000004", "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Clip\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\">\n" +
            "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\"><transform>\n" +
            "        <rotation><kf t=\"0.0\" v=\"0.0\" e=\"cubicBezier 0.4 0.0 0.2 1.0\" /><kf t=\"1.0\" v=\"90.0\" /></rotation>\n" +
            "        <opacity><kf t=\"0.0\" v=\"0.0\" /><kf t=\"0.5\" v=\"1.0\" /><kf t=\"1.0\" v=\"0.5\" /></opacity>\n" +
            "    </transform></shape>\n</scene>")
        waitUntil { true }
        tap(activity.findViewById<RecyclerView>(R.id.layerList).getChildAt(0))
        // the keyframe at the playhead (0) is the one the editor opens on
        tap(activity.findViewById(R.id.easingButton))
        // The fragment's view exists only after its transaction has run, so requireView below
        // would fail before this.
        waitUntil("the easing editor") { activity.supportFragmentManager.findFragmentByTag("EasingEditor")?.view != null }
        val editor = activity.supportFragmentManager.findFragmentByTag("EasingEditor")!!.requireView()
        val clipboard = ProjectFiles.getClipboardManager(activity)!!
        // Opens the menu again for every choice, because clicking a row closes it.
        fun choose(row: Int) {
            tap(editor.findViewById(R.id.easingMenuButton))
            shownMenu().getChildAt(row).performClick()
        }

        choose(0) // Copy curve
        // The copied curve is its four control values at two decimals, separated by spaces.
        assertEquals("0.40 0.00 0.20 1.00", clipboard.primaryClip!!.getItemAt(0).text.toString())
        choose(3) // Paste curve to all keyframes
        val transform = activity.sceneHolder.scene.elements[0].transform
        // All five keyframes, including the three on opacity and the last one on rotation, end
        // with the same curve, so the set has one element.
        assertEquals(setOf(CubicBezierEasing(0.4f, 0f, 0.2f, 1f)),
            (transform.opacity.keyframes + transform.rotation.keyframes).map { it.easing }.toSet())

        // without the AdvancedEasing benefit (the billing stand-in answers unpaid) nothing is copied
        clipboard.setPrimaryClip(ClipData.newPlainText("", "before"))
        choose(1) // Copy premium curve
        assertEquals("before", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
