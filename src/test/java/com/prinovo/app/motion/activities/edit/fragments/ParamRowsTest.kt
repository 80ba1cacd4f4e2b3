package com.prinovo.app.motion.activities.edit.fragments

import host.openEditor
import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.scene.Quaternion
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
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParamRowsTest {
    private val params = listOf(
        UserParameter.Orientation("turn", "turn", Quaternion.IDENTITY),
        UserParameter.Vec3D("offset", "offset", Vector3D(1f, 2f, 3f)),
        UserParameter.Point("center", "center", Vector2D(0f, 0f), step = 0.5f))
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
        fun value(name: String) = box().visualEffects.getValue(5L).parameters.getValue(name)
        val ref = KeyableVisualEffectRef(effect.id, 5L, params.associate { it.name to it.defaultKeyableUserParameterValue!! })
        activity.sceneHolder.update(box().copy(visualEffects = mapOf(5L to ref), visualEffectOrder = listOf(5L)))
        // the effect is not in the catalogue, so its rows are bound here as the panel binds them
        val section = EditFragment.ParameterSection(fragment, ref, effect, 0)
        fun row(name: String) = EditFragment.ParameterSection.ParameterRowBinder.bind(section, params.first { it.name == name }, activity).rowView

        // orientation: a tap on the second axis makes the spinner turn the yaw; a long press puts it back to 0
        val turn = row("turn")
        turn.findViewById<View>(id("pointY"))!!.performClick()
        turn.findViewById<ValueSpinner>(id("valueSpinner"))!!.onValueChanged!!(30)
        assertEquals(30.0, value("turn").quatValue.valueAtTime(0f).yaw.toDouble(), 1e-3)
        assertEquals("30", turn.findViewById<TextView>(id("pointY"))!!.text.toString())
        turn.findViewById<View>(id("pointY"))!!.performLongClick()
        assertEquals(0.0, value("turn").quatValue.valueAtTime(0f).yaw.toDouble(), 1e-3)

        // 3D vector: the spinner moves Z after a tap on it; a long press on X zeroes X only
        val offset = row("offset")
        offset.findViewById<View>(id("pointZ"))!!.performClick()
        offset.findViewById<ValueSpinner>(id("valueSpinner"))!!.onValueChanged!!(-40)
        assertEquals(Vector3D(1f, 2f, -40f), value("offset").vec3DValue.valueAtTime(0f))
        offset.findViewById<View>(id("pointX"))!!.performLongClick()
        assertEquals(Vector3D(0f, 2f, -40f), value("offset").vec3DValue.valueAtTime(0f))

        // point with a step of 0.5: the spinner counts in halves
        val center = row("center")
        val spinner = center.findViewById<ValueSpinner>(id("valueSpinner"))!!
        spinner.onValueChanged!!(7)
        center.findViewById<View>(id("pointY"))!!.performClick()
        spinner.onValueChanged!!(-3)
        assertEquals(Vector2D(3.5f, -1.5f), value("center").vec2DValue.valueAtTime(0f))
        assertEquals("3.5", center.findViewById<TextView>(id("pointX"))!!.text.toString())
    }
}
