/*
 * Checks three kinds of parameter rows in the layer panel: an orientation row (read back as yaw),
 * a 3D vector row, and a 2D point row with a step of 0.5. The first two come from catalogue
 * effects added through the UI, and their edits are checked both in the holder's scene and in the
 * saved project. For the stepped point, a hand-built effect replaces the layer's effects, and its
 * row is bound directly through ParameterRowBinder, so the spinner's callback can be called
 * without any drag.
 */
package com.prinovo.app.motion.activities.edit.fragments

import host.addEffect
import host.drag
import host.openEditor
import host.saved
import host.tap
import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.userparam.defaultKeyableUserParameterValue
import com.prinovo.app.motion.scene.visualeffect.EffectType
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import com.prinovo.app.motion.scene.visualeffect.VisualEffect
import com.prinovo.widget.ValueSpinner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import com.prinovo.app.motion.scene.visualEffectsInOrder
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ParamRowsTest {
    /**
     * The step of 0.5 is the only thing that makes this point differ from the catalogue's points.
     */
    private val params = listOf(UserParameter.Point("center", "center", Vector2D(0f, 0f), step = 0.5f))
    /**
     * The effect's id is "test.rows" and its parameter list is params. The other arguments are
     * empty, null or false.
     */
    private val effect = VisualEffect("test.rows", "rows", "", EffectType.GENERAL, emptyMap(), null, emptySet(),
        false, false, false, params, emptyList(), emptyList())

    @Test
    fun orientationVectorAndSteppedPointRowsEditTheLayersEffect() {
        val activity = openEditor("99999999-0000-0000-0000-000000000001",
            "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
                "<scene formatVersion=\"105\" title=\"Fx\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\">\n" +
                "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n" +
                "</scene>")
        val fragment = activity.supportFragmentManager.findFragmentByTag("EditFragment") as EditFragment
        activity.onItemTapped(1)
        fun id(name: String) = activity.resources.getIdentifier(name, "id", "com.prinovo.motioz")
        fun box() = activity.sceneHolder.scene.elements[0]
        // Returns the value from the first effect that has the name, so a name shared by both
        // effects would always resolve to the earlier one.
        fun value(name: String) = box().visualEffectsInOrder.firstNotNullOf { it.parameters[name] }
        val root = fragment.requireView()
        // the layer panel's rows of the catalogue's 3D Tilt and Color Balance
        addEffect(activity, "3D Tilt")
        addEffect(activity, "Color Balance")
        // Rows are found by a tag equal to the parameter name inside the effect list.
        fun row(name: String) = root.findViewById<View>(id("effectList")).findViewWithTag<View>(name)

        // orientation: a tap on the second axis makes the dial turn the yaw; a long press puts it back to 0
        tap(row("rotation").findViewById(id("pointY")))
        // The drag moves 240 px to the left: thirty ticks at 8 px, each adding 1, which takes the
        // yaw from 0 to 30.
        drag(row("rotation").findViewById(id("valueSpinner")), -30 * 8f)
        assertEquals(30.0, value("rotation").quatValue.valueAtTime(0f).yaw.toDouble(), 1e-3)
        assertEquals("30", row("rotation").findViewById<TextView>(id("pointY"))!!.text.toString())
        // The saved project holds the same yaw, so the edit was written through to storage and not
        // only to the panel.
        assertEquals(30.0, saved(activity).elements[0].visualEffectsInOrder[0].parameters.getValue("rotation").quatValue.valueAtTime(0f).yaw.toDouble(), 1e-3)
        // A long press on the Y field puts the yaw back to 0.
        row("rotation").findViewById<View>(id("pointY"))!!.performLongClick()
        assertEquals(0.0, value("rotation").quatValue.valueAtTime(0f).yaw.toDouble(), 1e-3)

        // 3D vector: the dial moves Z after a tap on it; a long press on X zeroes X only
        tap(row("lift").findViewById(id("pointX")))
        drag(row("lift").findViewById(id("valueSpinner")), -12 * 8f)
        tap(row("lift").findViewById(id("pointZ")))
        // After the tap on Z, forty ticks to the right make Z -40, and Y is never touched and
        // stays 0.
        drag(row("lift").findViewById(id("valueSpinner")), 40 * 8f)
        // Color Balance was added second, so its "lift" is at index 1 in the saved order.
        assertEquals(Vector3D(12f, 0f, -40f), saved(activity).elements[0].visualEffectsInOrder[1].parameters.getValue("lift").vec3DValue.valueAtTime(0f))
        // The long press on X clears only X; Z keeps its -40.
        row("lift").findViewById<View>(id("pointX"))!!.performLongClick()
        assertEquals(Vector3D(0f, 0f, -40f), value("lift").vec3DValue.valueAtTime(0f))

        // point with a step of 0.5 (no catalogue effect has one): the spinner counts in halves
        val ref = KeyableVisualEffectRef(effect.id, 5L, params.associate { it.name to it.defaultKeyableUserParameterValue!! })
        // The map and the order list are replaced together, so they stay consistent, with 5 as the
        // only entry in both.
        activity.sceneHolder.update(box().copy(visualEffects = mapOf(5L to ref), visualEffectOrder = listOf(5L)))
        val section = EditFragment.ParameterSection(fragment, ref, effect, 0)
        // The row is bound on its own, outside the panel's list, and only its rowView is used.
        val center = EditFragment.ParameterSection.ParameterRowBinder.bind(section, params[0], activity).rowView
        val spinner = center.findViewById<ValueSpinner>(id("valueSpinner"))!!
        // Seven steps of 0.5 set X to 3.5.
        spinner.onValueChanged!!(7)
        center.findViewById<View>(id("pointY"))!!.performClick()
        // After the tap on Y, -3 steps set Y to -1.5, while X stays at 3.5.
        spinner.onValueChanged!!(-3)
        assertEquals(Vector2D(3.5f, -1.5f), value("center").vec2DValue.valueAtTime(0f))
        assertEquals("3.5", center.findViewById<TextView>(id("pointX"))!!.text.toString())
    }
}
