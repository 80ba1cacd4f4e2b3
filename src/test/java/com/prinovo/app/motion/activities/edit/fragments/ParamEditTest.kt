package com.prinovo.app.motion.activities.edit.fragments

import host.addEffect
import host.drag
import host.openEditor
import host.pickInFullScreenPicker
import host.saved
import host.shownMenu
import host.tap
import host.touchPopupPicker
import android.view.View
import app.frames.ColorPickerDialog
import com.prinovo.app.motion.activities.EditActivity
import com.prinovo.app.motion.scene.KeyableFloat
import com.prinovo.app.motion.scene.Keyframe
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.app.motion.scene.toInt
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.visualEffectsInOrder
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.motioz.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The parameter panel's rows for catalogue effects, worked by a finger; each value is saved with the project. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ParamEditTest {
    private lateinit var activity: EditActivity
    private val root get() = activity.supportFragmentManager.findFragmentByTag("ParamEditFragment")!!.requireView()

    /** A layer with the catalogue's effect [name], added through "Add effect". */
    private fun open(id: String, name: String) {
        activity = openEditor(id, "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Fx\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\">\n" +
            "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n" +
            "</scene>")
        activity.onItemTapped(1)
        addEffect(activity, name)
    }

    private fun row(name: String) = root.findViewWithTag<View>(name)
    private fun value(name: String) = activity.sceneHolder.scene.elements[0].visualEffectsInOrder.single().parameters.getValue(name)
    private fun savedValue(name: String) = saved(activity).elements[0].visualEffectsInOrder.single().parameters.getValue(name)

    @Test
    fun spotlightsSliderSwitchChoicePointAndColourRows() {
        open("88888888-0000-0000-0000-000000000001", "Spotlight")
        // the radius is keyed (a keyframe at 0); at the layer's middle the bar dragged past its end keys 1000 there
        val el = activity.sceneHolder.scene.elements[0]
        val fx = el.visualEffectsInOrder.single()
        activity.sceneHolder.update(el.copy(visualEffects = mapOf(fx.instanceId to fx.copy(parameters = fx.parameters +
            ("radius" to KeyableUserParameterValue(floatValue = KeyableFloat(true, listOf(Keyframe(200f, 0f)), emptyList())))))))
        activity.seekTo(1000)
        val bar = row("radius").findViewById<View>(R.id.paramSeekBar)
        drag(bar, 411f)
        assertEquals(listOf(0f to 200f, 0.5f to 1000f), value("radius").floatValue.keyframes.map { it.time to it.value })

        tap(row("invert").findViewById(R.id.paramSwitch))

        tap(row("edge").findViewById(R.id.choiceValue))
        shownMenu().getChildAt(1).performClick()

        // the dial moves X ten ticks; after a tap on Y it moves Y back five
        drag(row("center").findViewById(R.id.valueSpinner), -80f)
        tap(row("center").findViewById(R.id.pointY))
        drag(row("center").findViewById(R.id.valueSpinner), 40f)

        // a colour from the popup picker, then one from the full-screen picker
        tap(row("color").findViewById(R.id.colorView))
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow as ColorPickerDialog
        val picked = touchPopupPicker(popup)
        assertNotEquals(0xFFFFF0C0.toInt(), picked)
        assertEquals(picked, value("color").colorValue.valueAtTime(0.5f).toInt())
        pickInFullScreenPicker(activity, popup, 0xFF336699.toInt())

        assertEquals(true, savedValue("invert").boolValue)
        assertEquals(1, savedValue("edge").intValue)
        assertEquals(Vector2D(10f, -5f), savedValue("center").vec2DValue.valueAtTime(0.5f))
        assertEquals(0xFF336699.toInt(), savedValue("color").colorValue.valueAtTime(0.5f).toInt())
    }

    @Test
    fun colourBalancesHueDiscAndBiasBar() {
        open("88888888-0000-0000-0000-000000000002", "Color Balance")
        // halfway out to the right of the disc's middle: hue 0, strength 0.5; then a quarter down from the bar's top
        val disc = row("balance").findViewById<View>(R.id.paramHueDisc)
        tap(disc, disc.width * 0.75f, disc.height / 2f)
        val bias = row("balance").findViewById<View>(R.id.paramYBias)
        tap(bias, y = bias.height / 4f)
        assertEquals(Vector3D(0f, 0.5f, 0.75f), savedValue("balance").vec3DValue.valueAtTime(0f))
    }
}
