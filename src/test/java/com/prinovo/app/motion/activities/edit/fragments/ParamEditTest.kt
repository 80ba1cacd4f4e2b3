package com.prinovo.app.motion.activities.edit.fragments

import host.openEditor
import host.pickInFullScreenPicker
import host.touchPopupPicker
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import app.frames.ColorPickerDialog
import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.app.motion.scene.KeyableFloat
import com.prinovo.app.motion.scene.Keyframe
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.toInt
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.visualEffectsInOrder
import com.prinovo.app.motion.scene.userparam.ChoiceInfo
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.visualeffect.EffectType
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import com.prinovo.app.motion.scene.visualeffect.VisualEffect
import com.prinovo.widget.ValueSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParamEditTest {
    private val params = listOf(
        UserParameter.Slider("amount", "amount", 0f, 1f, 0f),
        UserParameter.Switch("invert", "invert", false),
        UserParameter.Selector("mode", "mode", listOf(ChoiceInfo("a", 0), ChoiceInfo("b", 1)), 0),
        UserParameter.Point("center", "center", Vector2D(0f, 0f)),
        UserParameter.Color("tint", "tint", SolidColor.WHITE))
    private val effect = VisualEffect("test.fx", "fx", "", EffectType.GENERAL, emptyMap(), null, emptySet(),
        false, false, false, params, emptyList(), emptyList())

    @Test
    fun sliderSwitchChoicePointAndColourWriteTheLayersEffectAtThePlayhead() {
        val app = RuntimeEnvironment.getApplication()
        val activity = openEditor("88888888-0000-0000-0000-000000000001",
            "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
                "<scene formatVersion=\"105\" title=\"Fx\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\">\n" +
                "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n" +
                "</scene>")
        val fragment = activity.supportFragmentManager.findFragmentByTag("ParamEditFragment") as ParamEditFragment
        fun id(name: String) = activity.resources.getIdentifier(name, "id", "com.prinovo.motioz")
        fun box() = activity.sceneHolder.scene.elements[0]
        fun value(name: String) = box().visualEffectsInOrder.single().parameters.getValue(name)
        // the effect is not in the catalogue, so its rows are bound here as the panel binds them
        fun row(name: String): View {
            val list = fragment.requireView().findViewById<LinearLayout>(id("paramRows"))!!
            val holder = EditFragment2.ParamItemHolder(fragment, box().visualEffectsInOrder.single(), effect)
            return EditFragment2.ParamItemHolder.ParamRowBinder.bind(holder, params.first { it.name == name }, list).itemView.also { list.addView(it) }
        }
        activity.onItemTapped(1)
        // the slider is keyed (a keyframe at 0); the playhead is halfway through the layer
        val keyed = KeyableFloat(true, listOf(Keyframe(0f, 0f)), emptyList())
        activity.sceneHolder.update(box().copy(visualEffectOrder = listOf(5L), visualEffects = mapOf(5L to
            KeyableVisualEffectRef(effect.id, 5L, mapOf("amount" to KeyableUserParameterValue(floatValue = keyed), "tint" to KeyableUserParameterValue(SolidColor.WHITE))))))
        activity.seekTo(1000)

        val seekBar = row("amount").findViewById<SeekBar>(id("paramSeekBar"))!!
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 250, true)
        assertEquals(listOf(0f to 0f, 0.5f to 0.25f), value("amount").floatValue.keyframes.map { it.time to it.value })

        row("invert").findViewById<Switch>(id("paramSwitch"))!!.performClick()
        assertTrue(value("invert").boolValue)

        row("mode").findViewById<View>(id("choiceValue"))!!.performClick()
        val menu = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(id("menuList"))!!
        menu.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST))
        menu.layout(0, 0, 600, 1200)
        menu.getChildAt(1).performClick()
        assertEquals(1, value("mode").intValue)

        // the spinner moves X; after a tap on Y it moves Y
        val point = row("center")
        val spinner = point.findViewById<ValueSpinner>(id("valueSpinner"))!!
        spinner.onValueChanged!!(40)
        point.findViewById<View>(id("pointY"))!!.performClick()
        spinner.onValueChanged!!(-30)
        assertEquals(Vector2D(40f, -30f), value("center").vec2DValue.valueAtTime(0.5f))

        // a colour from the popup picker, then one from the full-screen picker
        row("tint").findViewById<ColorView>(id("colorView"))!!.performClick()
        val popup = shadowOf(app).latestPopupWindow as ColorPickerDialog
        val picked = touchPopupPicker(popup)
        assertNotEquals(SolidColor.WHITE.toInt(), picked)
        assertEquals(picked, value("tint").colorValue.valueAtTime(0.5f).toInt())

        pickInFullScreenPicker(activity, popup, 0xFF336699.toInt())
        assertEquals(0xFF336699.toInt(), value("tint").colorValue.valueAtTime(0.5f).toInt())
    }
}
