/*
 * Exercises the effects panel fragment under Robolectric: adding effects, opening an effect's
 * settings panel to duplicate, delete, reset and copy it, pasting onto another layer, turning a
 * parameter dial, and searching the catalogue. Each test opens its own project whose scene holds a
 * shape (id 1) over 0–2000 and a drawing (id 2) over 500–1500, then selects the shape. The act
 * helper is the shared route for the settings buttons, and it idles the main looper after each
 * press so posted work has run before the scene is checked. Effects are always read back through
 * elementById, so each check sees the holder's current scene.
 */
package com.prinovo.app.motion.activities.edit.fragments

import host.addEffect
import host.drag
import host.openEditor
import host.tap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.effects.ui.SearchResultAdapter
import android.widget.TextView
import android.widget.EditText
import android.text.style.ForegroundColorSpan
import android.text.Spanned
import com.prinovo.app.motion.activities.EditActivity
import com.prinovo.app.motion.scene.elementById
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.defaultKeyableUserParameterValue
import com.prinovo.app.motion.scene.visualEffectsInOrder
import com.prinovo.app.motion.scene.visualeffect.visualEffectById
import com.prinovo.motioz.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.widget.ValueSpinner

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EffectsPanelTest {
    /**
     * The catalogue id of "Grow Parts", used both to find its definition and to check what the
     * panel added.
     */
    private val growParts = "com.prinovo.effects.growparts"

    private fun open(id: String): EditActivity {
        return openEditor(id, "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Clip\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"3000\">\n" +
            "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n" +
            "    <drawing id=\"2\" label=\"Sketch\" startTime=\"500\" endTime=\"1500\" />\n" +
            "</scene>")
    }

    /**
     * The panel is found by the tag "EffectsFragment". The cast fails if nothing with that tag is
     * attached.
     */
    private fun panel(activity: EditActivity) = activity.supportFragmentManager.findFragmentByTag("EffectsFragment") as EffectsFragment

    /**
     * The !! throws if the scene holds no element with this id.
     */
    private fun effects(activity: EditActivity, id: Long) = elementById(activity.sceneHolder.scene, id)!!.visualEffectsInOrder

    /** Opens the panel of the effect at [position], unless one is open over the list, and presses its action [actionId]. */
    private fun act(fragment: EffectsFragment, position: Int, actionId: Int) {
        // The root view is taken once; the later lookups are made when each tap happens, so they
        // see views the first tap has added.
        val root = fragment.requireView()
        if (root.findViewById<View>(R.id.effectPanel) == null) {
            tap(root.findViewById<LinearLayout>(R.id.effectsPanelList).getChildAt(position).findViewById(R.id.effectSettingsButton))
        }
        tap(root.findViewById<View>(R.id.effectPanel).findViewById(actionId))
        // Advancing the main looper by a second lets posted callbacks and short animations finish
        // before the caller checks the scene.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun addsDuplicatesDeletesCopiesPastesAndResetsAnEffect() {
        val activity = open("66666666-0000-0000-0000-000000000001")
        val fragment = panel(activity)
        activity.onItemTapped(1)
        addEffect(activity, "Grow Parts")
        // The expected defaults come from the catalogue definition. Parameters with a null default
        // are left out, so the map holds only the values an added effect should carry.
        val defaults = visualEffectById(growParts)!!.parameters.mapNotNull { p -> p.defaultKeyableUserParameterValue?.let { p.name to it } }.toMap()
        assertEquals(listOf(growParts), effects(activity, 1).map { it.id })
        assertEquals(defaults, effects(activity, 1)[0].parameters)
        // One added effect gives exactly one row in the panel list.
        assertEquals(1, fragment.requireView().findViewById<LinearLayout>(R.id.effectsPanelList).childCount)

        act(fragment, 0, R.id.effectDuplicate)
        // Destructuring needs at least two effects, and the checks that follow expect no more than
        // these two.
        val (first, copy) = effects(activity, 1)
        // The duplicate equals the original in every field except its instance id.
        assertEquals(first.copy(instanceId = copy.instanceId), copy)
        // The result shows the copy is the one removed and the original is kept.
        act(fragment, 1, R.id.effectDelete)
        assertEquals(listOf(first), effects(activity, 1))

        // a changed value goes back to its default
        val el = elementById(activity.sceneHolder.scene, 1)!!
        // The depth is changed through the holder, not the panel, so that reset has a non-default
        // value to undo.
        activity.sceneHolder.update(el.copy(visualEffects = el.visualEffects +
            (first.instanceId to first.copy(parameters = first.parameters + ("depth" to KeyableUserParameterValue(4f))))))
        assertNotEquals(defaults, effects(activity, 1)[0].parameters)
        act(fragment, 0, R.id.effectReset)
        assertEquals(defaults, effects(activity, 1)[0].parameters)

        // After the copy, selecting the drawing and pressing paste on the panel's own view puts
        // the effect on element 2.
        act(fragment, 0, R.id.effectCopy)
        activity.onItemTapped(2)
        tap(fragment.requireView().findViewById(R.id.effectPaste))
        assertEquals(listOf(growParts), effects(activity, 2).map { it.id })
        assertEquals(defaults, effects(activity, 2)[0].parameters)
        // The shape still has exactly one effect, so copying left it in place.
        assertEquals(1, effects(activity, 1).size)
    }

    @Test
    fun anEffectsDialTurnsUnderAFinger() {
        val activity = open("66666666-0000-0000-0000-000000000002")
        activity.onItemTapped(1)
        addEffect(activity, "Spotlight")
        val root = panel(activity).requireView()
        tap(root.findViewById<LinearLayout>(R.id.effectsPanelList).getChildAt(0).findViewById(R.id.effectSettingsButton))
        // The settings panel is opened by hand here and given a second of looper time, so the dial
        // exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // the radius row (after the centre's) shows its label, its value and a dial in hundredths: ten ticks to the left add 0.1
        val dial = (root.findViewById<RecyclerView>(R.id.effectParamList).getChildAt(1) as ViewGroup).getChildAt(2) as ValueSpinner
        // The drag moves 80 px to the left, taken here as ten ticks of 8 px. Ten ticks of 0.01 add
        // 0.1, so the radius goes from 200 to 200.1.
        drag(dial, -10 * 8f)
        assertEquals(200.1f, effects(activity, 1)[0].parameters.getValue("radius").floatValue.valueAtTime(0f), 1e-3f)
    }

    @Test
    fun searchFindsEffectsByDescriptionAndHighlightsEachMatch() {
        val activity = open("66666666-0000-0000-0000-000000000003")
        activity.onItemTapped(1)
        val root = panel(activity).requireView()
        // The add button opens the catalogue and its search field.
        root.findViewById<View>(R.id.addEffectButton).performClick()
        // The expected results show the match ignores case: "RE" finds "Re" in "Reduces" and "re"
        // inside "red" and "directions".
        root.findViewById<EditText>(R.id.effectSearch).setText("RE")
        val catalogue = root.findViewById<RecyclerView>(R.id.effectCatalogue)
        val adapter = catalogue.adapter as SearchResultAdapter
        // "Reduces ..." and "Shifts the red ... directions"; the names hold no match
        assertEquals(setOf("com.prinovo.effects.posterize", "com.prinovo.effects.rgbsep"), adapter.list.map { it.id }.toSet())
        val position = adapter.list.indexOfFirst { it.id == "com.prinovo.effects.rgbsep" }
        // The view holder is created and bound by hand, since the list is not laid out in this
        // test, which gives the item view for that position.
        val holder = adapter.createViewHolder(catalogue, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }
        val desc = holder.itemView.findViewById<TextView>(R.id.searchEffectDesc).text as Spanned
        // Span starts are sorted, so the check does not depend on the order in which the spans
        // were added.
        val spans = desc.getSpans(0, desc.length, ForegroundColorSpan::class.java).map { desc.getSpanStart(it) }.sorted()
        // Each match in the description gets its own colour span: one at "red" and one inside
        // "directions", where indexOf("rections") finds the "re".
        assertEquals(listOf(desc.indexOf("red"), desc.indexOf("rections")), spans)
    }
}
