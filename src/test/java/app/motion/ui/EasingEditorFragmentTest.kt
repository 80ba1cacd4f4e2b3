package app.motion.ui

import host.openEditor
import android.content.ClipData
import app.core.ProjectFiles
import com.prinovo.app.motion.easing.CubicBezierEasing
import com.prinovo.app.motion.scene.KeyableFloat
import com.prinovo.app.motion.scene.Keyframe
import com.prinovo.motioz.R
import com.prinovo.widget.EasingCurveView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EasingEditorFragmentTest {
    @Test
    fun copiedCurvePastesToAllKeyframesAndPremiumCopyNeedsTheBenefit() {
        val id = "55555555-0000-0000-0000-000000000004"
        val activity = openEditor(id, "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Clip\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\">\n" +
            "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n" +
            "</scene>")
        val holder = activity.sceneHolder
        val box = holder.scene.elements[0]
        val keys = KeyableFloat(true, listOf(Keyframe(0f, 0f), Keyframe(1f, 0.5f), Keyframe(0.5f, 1f)), emptyList())
        holder.update(box.copy(transform = box.transform.copy(opacity = keys, rotation = keys)))
        activity.onItemTapped(1)
        val fragment = EasingEditorFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val curve = fragment.requireView().findViewById<EasingCurveView>(R.id.easingCurveView)!!
        val clipboard = ProjectFiles.getClipboardManager(activity)!!

        curve.easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)
        EasingEditorFragment.EasingMenuActionHandler(fragment, null)(R.id.action_copy_curve)
        assertEquals("0.40 0.00 0.20 1.00", clipboard.primaryClip!!.getItemAt(0).text.toString())
        EasingEditorFragment.EasingMenuActionHandler(fragment, fragment.clipboardEasing())(R.id.action_paste_curve_to_all_keyframe)
        val transform = holder.scene.elements[0].transform
        assertEquals(setOf(CubicBezierEasing(0.4f, 0f, 0.2f, 1f)),
            (transform.opacity.keyframes + transform.rotation.keyframes).map { it.easing }.toSet())

        // without the AdvancedEasing benefit (the billing stand-in answers unpaid) nothing is copied
        clipboard.setPrimaryClip(ClipData.newPlainText("", "before"))
        curve.easing = CubicBezierEasing(0.1f, 0.2f, 0.3f, 0.4f)
        EasingEditorFragment.EasingMenuActionHandler(fragment, null)(R.id.action_copy_premium_curve)
        assertEquals("before", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
