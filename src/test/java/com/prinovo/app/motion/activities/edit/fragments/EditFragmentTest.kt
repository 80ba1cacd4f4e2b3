/*
 * Drives the layer editor's effect panel through its real views under Robolectric and checks the
 * scene held by the activity after each interaction. Before each test, openProject opens a scene
 * of two full-length shapes, finds the fragment by its tag and selects the first shape, so every
 * test edits element 0 ("Box") while element 1 ("Other") serves as a control that must stay
 * unchanged. The tests cover adding effects, slider edits with and without keyframes, duplicate,
 * reset and delete, copy and paste between layers, colour picking through two pickers, and the
 * blend mode picker. Every parameter value is read back at time 0 unless the test seeks elsewhere.
 */
package com.prinovo.app.motion.activities.edit.fragments

import host.addEffect
import host.openEditor
import host.pickInFullScreenPicker
import host.tap
import host.touchPopupPicker
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.app.motion.scene.BlendingMode
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import app.frames.ColorPickerDialog
import com.prinovo.app.motion.activities.EditActivity
import com.prinovo.app.motion.activities.PurchaseActivity
import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.app.motion.scene.KeyableFloat
import com.prinovo.app.motion.scene.Keyframe
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.toInt
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.visualEffectsInOrder
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.visualeffect.visualEffectById
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The qualifiers fix the screen at 411 by 891 dp, so slider widths and list layouts come out the
 * same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EditFragmentTest {
    /**
     * Both fields are lateinit and are set in openProject, which JUnit runs before each test.
     */
    private lateinit var activity: EditActivity
    private lateinit var fragment: EditFragment

    @Before
    fun openProject() {
        // The scene is 1280×720 and 2000 long, and both shapes span its whole length, so a
        // playhead at 1000 sits at the middle of either layer.
        activity = openEditor("77777777-0000-0000-0000-000000000001",
            "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
                "<scene formatVersion=\"105\" title=\"Fx\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\">\n" +
                "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n" +
                "    <shape id=\"2\" label=\"Other\" startTime=\"0\" endTime=\"2000\" />\n" +
                "</scene>")
        // The fragment has to be attached under the tag "EditFragment" by the time openEditor
        // returns, or this cast fails.
        fragment = activity.supportFragmentManager.findFragmentByTag("EditFragment") as EditFragment
        // Tapping item 1 selects the Box, so the panel's buttons and sliders act on element 0 from
        // here on.
        activity.onItemTapped(1)
    }

    /**
     * Ids are resolved by name at run time in the package "com.prinovo.motioz". getIdentifier
     * returns 0 for an unknown name, which makes findViewById return null and the following !!
     * throw.
     */
    private fun id(name: String) = activity.resources.getIdentifier(name, "id", "com.prinovo.motioz")

    /**
     * Reads the scene anew on every call, because each edit gives the holder a new scene and an
     * older reference would still show the earlier values.
     */
    private fun box(): SceneElement = activity.sceneHolder.scene.elements[0]

    @Test
    fun addEffectLocksAMemberEffectAndAddsAFreeOneThatThePanelEdits() {
        // without the membership a member effect opens the purchase screen and is not added
        addEffect(activity, "Posterize")
        assertTrue(box().visualEffectsInOrder.isEmpty())
        // nextStartedActivity removes the intent it returns from the shadow's queue, so the
        // purchase screen can be checked only once per start.
        assertEquals(PurchaseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        addEffect(activity, "Spotlight")
        val fx = box().visualEffectsInOrder.single()
        assertEquals("com.prinovo.effects.spotlight", fx.id)
        // A freshly added Spotlight carries its catalogue default radius of 200.
        assertEquals(200f, fx.parameters.getValue("radius").floatValue.valueAtTime(0f), 0f)

        // the panel shows the effect; dragging the first slider to 500 stores 500
        val seekBar = fragment.requireView().findViewById<SeekBar>(id("valueSeekBar"))!!
        // The listener is called directly with fromUser true, so no touch is simulated. The
        // expected 500 from progress 500000 shows the bar counts 1000 steps per unit of radius.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 500_000, true)
        val edited = box().visualEffectsInOrder.single()
        assertEquals(500f, edited.parameters.getValue("radius").floatValue.valueAtTime(0f), 1e-3f)
        // An edit made from the panel leaves the effect flagged locallyApplied.
        assertEquals(true, edited.locallyApplied)

        // The duplicate copies the edited radius of 500, and the copy receives an instance id of
        // its own.
        tap(fragment.requireView().findViewById(id("effectDuplicate")))
        assertEquals(listOf(500f, 500f), radii())
        assertNotEquals(box().visualEffectOrder[0], box().visualEffectOrder[1])

        // Reset returns the first effect to its default of 200 and leaves the copy at 500, so it
        // acts only on the effect shown first.
        tap(fragment.requireView().findViewById(id("effectReset")))
        assertEquals(listOf(200f, 500f), radii())

        // Delete also removes the first effect, leaving only the copy with radius 500.
        tap(fragment.requireView().findViewById(id("effectDelete")))
        assertEquals(listOf(500f), radii())
    }

    /**
     * Radii are listed in the element's effect order and read at time 0.
     */
    private fun radii() = box().visualEffectsInOrder.map { it.parameters.getValue("radius").floatValue.valueAtTime(0f) }

    @Test
    fun copiedEffectsArePastedOntoAnotherLayerUnderNewIds() {
        val effect = visualEffectById("com.prinovo.effects.brightcont2")!!
        // The action is built with the effect and null and then applied to the current scene and
        // the Box. Its result goes straight into the holder, bypassing the panel.
        activity.sceneHolder.update(AddEffectToElementAction(effect, null)(activity.sceneHolder.scene, box()))
        // refresh rebuilds the panel's views, so the copy button for the new effect exists before
        // it is looked up.
        fragment.refresh()
        fragment.requireView().findViewById<Button>(id("effectCopy"))!!.performClick()

        activity.onItemTapped(2)
        // The paste reads the effects that the copy button left in SceneEditCommitter, and
        // applyChange applies it to the layer now selected, element 2.
        fragment.applyChange(PasteEffectsAction(app.motion.ui.SceneEditCommitter.copiedEffects))
        val other = activity.sceneHolder.scene.elements[1]
        val pasted = other.visualEffectsInOrder.single()
        assertEquals("com.prinovo.effects.brightcont2", pasted.id)
        // The pasted effect's instance id is the one entered in Other's order list, so the map and
        // the order stay consistent.
        assertEquals(other.visualEffectOrder.single(), pasted.instanceId)
        // The source layer keeps its single effect, so copying did not move it.
        assertEquals(1, box().visualEffectsInOrder.size)
    }

    @Test
    fun aKeyedSliderGetsAKeyframeAtThePlayhead() {
        val effect = visualEffectById("com.prinovo.effects.brightcont2")!!
        activity.sceneHolder.update(AddEffectToElementAction(effect, null)(activity.sceneHolder.scene, box()))
        val ref = box().visualEffectsInOrder.single()
        // The brightness is keyed, with a single keyframe of value 0 at time 0.
        val keyed = KeyableFloat(true, listOf(Keyframe(0f, 0f)), emptyList())
        // The effects map is replaced by one holding only this effect under its existing instance
        // id.
        activity.sceneHolder.update(box().copy(visualEffects = mapOf(ref.instanceId to ref.copy(
            parameters = ref.parameters + ("brightness" to KeyableUserParameterValue(floatValue = keyed))))))
        // Playhead 1000 of a layer running from 0 to 2000 is layer time 0.5, where the new
        // keyframe is expected.
        activity.seekTo(1000)
        // refresh makes the slider show the keyed parameter set through the holder above.
        fragment.refresh()

        val seekBar = fragment.requireView().findViewById<SeekBar>(id("valueSeekBar"))!!
        // Progress 250 is expected to store 0.25, the same scale of 1000 steps per unit seen with
        // the radius.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 250, true)
        val brightness = box().visualEffectsInOrder.single().parameters.getValue("brightness").floatValue
        // The keyframe at 0 is kept, and the edit adds a second keyframe (0.5, 0.25) instead of
        // overwriting the first.
        assertEquals(listOf(0f to 0f, 0.5f to 0.25f), brightness.keyframes.map { it.time to it.value })
    }

    @Test
    fun colourParameterTakesThePickersColourFromThePopupAndFromTheFullScreenPicker() {
        addEffect(activity, "Spotlight")
        // The colour swatch is looked up inside the effect list, so it is the swatch of the
        // effect's colour row.
        tap(fragment.requireView().findViewById<LinearLayout>(id("effectList")).findViewById<ColorView>(id("colorView")))
        // The swatch opens its picker as a popup window, and the test takes the newest one the
        // shadow application recorded.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow as ColorPickerDialog

        // a touch in the square picks a colour, and the layer's effect holds it
        val picked = touchPopupPicker(popup)
        assertNotEquals(0xFFFFF0C0.toInt(), picked)
        assertEquals(picked, colourOf(box()))

        // "more colours" opens the full-screen picker for result; its colour comes back to the parameter
        val started = pickInFullScreenPicker(activity, popup, 0xFF336699.toInt())
        // The full-screen picker is started with the popup's current colour in the CURRENT_COLOR
        // extra. A missing extra would read as 0 and fail.
        assertEquals(picked, started.getIntExtra("CURRENT_COLOR", 0))
        assertEquals(0xFF336699.toInt(), colourOf(box()))
    }

    @Test
    fun blendModePickerSetsTheLayersBlendingModeAndNormalSetsItBack() {
        val categories = fragment.requireView().findViewById<RecyclerView>(id("blendModeCategories"))!!
        // findViewHolderForAdapterPosition returns null for rows that have not been laid out, so
        // each list is measured at an exact width of 1080 and an unspecified height, letting every
        // row be laid out.
        fun layOut(rv: RecyclerView) {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            rv.layout(0, 0, 1080, rv.measuredHeight)
        }
        layOut(categories)
        // Normal, then Darken: open Darken and pick its second mode
        val darken = categories.findViewHolderForAdapterPosition(1)!!.itemView
        // A tap on the header opens the category and shows its nested list of modes.
        darken.findViewById<View>(id("categoryHeader"))!!.performClick()
        val modes = darken.findViewById<RecyclerView>(id("blendModeList"))!!
        // The nested list appears only after the header tap, so it is laid out separately.
        layOut(modes)
        // The second mode under Darken is MULTIPLY, and only the selected Box receives it.
        modes.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(BlendingMode.MULTIPLY, box().blendingMode)
        assertEquals(BlendingMode.NORMAL, activity.sceneHolder.scene.elements[1].blendingMode)

        // The category list is laid out again after the header tap has changed what its rows show.
        layOut(categories)
        // Normal has no modes to choose from, so a tap on its header alone sets the mode back.
        categories.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(id("categoryHeader"))!!.performClick()
        assertEquals(BlendingMode.NORMAL, box().blendingMode)
    }

    /**
     * Expects exactly one effect on the layer and turns its colour at time 0 into a packed int for
     * comparison.
     */
    private fun colourOf(el: SceneElement) = el.visualEffectsInOrder.single().parameters.getValue("color").colorValue.valueAtTime(0f).toInt()
}
