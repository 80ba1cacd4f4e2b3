/*
 * Tests editing on the preview canvas — moving path knots and handles, dragging a live shape's
 * handle — along with deleting and keying knots, the live shape's parameter rows, and the outline
 * menu. The open helper parses a one-shape scene, places the layer at the scene centre (640, 360),
 * applies the test's change, serializes the scene again for openEditor, and selects the layer. The
 * drag helper turns scene coordinates into touches on the activity's content view, so each drag
 * goes through the same touch listener a finger would. MenuRows stands in for a menu and records
 * the rows the outline menu builder adds, so their labels, icons, hidden flags and actions can be
 * checked and run directly.
 */
package com.prinovo.app.motion.activities.edit.fragments

import host.drag
import host.openEditor
import host.saved
import host.tap
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.layers.MenuBuilder
import app.layers.MenuItemBuilder
import com.prinovo.app.motion.activities.EditActivity
import com.prinovo.app.motion.scene.CBKnot
import com.prinovo.app.motion.scene.ControlHandle
import com.prinovo.app.motion.scene.CompoundCubicBSpline
import com.prinovo.app.motion.scene.CubicBSpline
import com.prinovo.app.motion.scene.KeyableTransform
import com.prinovo.app.motion.scene.KeyableVector2D
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneSelection
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.app.motion.scene.keyable
import com.prinovo.app.motion.scene.liveshape.LiveShapeRef
import com.prinovo.app.motion.scene.serializer.serializeScene
import com.prinovo.app.motion.scene.serializer.unserializeScene
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.motioz.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The class has no qualifiers; only the live shape rows test sets a screen size of its own.
 */
@RunWith(RobolectricTestRunner::class)
class PathEditTest {
    /** Opens the editor on one layer at the scene's centre, made by [f], with it selected. */
    private fun open(id: String, f: (SceneElement) -> SceneElement): EditActivity {
        // The scene is parsed from XML first, so the element starts with whatever defaults the
        // parser gives it before the test's change is applied.
        val scene = unserializeScene("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Clip\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\">\n" +
            "    <shape id=\"1\" label=\"Shape\" startTime=\"0\" endTime=\"2000\" />\n</scene>")
        // The layer sits at the scene centre, so a knot at (100, 0) in the outline appears at
        // scene point (740, 360).
        val el = f(scene.elements[0].copy(transform = KeyableTransform(location = keyable(Vector3D(640f, 360f, 0f)))))
        // openEditor takes XML text, so the changed scene is serialized back before it is opened.
        val activity = openEditor(id, serializeScene(scene.copy(elements = listOf(el))))
        activity.onItemTapped(1)
        return activity
    }

    /** A finger put down on scene point [from], moved by [by] (scene units) and lifted, through the editor's preview. */
    private fun drag(activity: EditActivity, from: Vector2D, by: Vector2D) {
        val preview = activity.findViewById<View>(R.id.surfaceView)
        val content = activity.findViewById<View>(android.R.id.content)
        val scene = activity.sceneHolder.scene
        // The fit is the scale at which the whole scene fits the preview. For example, a 1280×720
        // scene in a preview 640 wide and 720 tall gives min(0.5, 1) = 0.5.
        val fit = minOf(preview.width / scene.width.toFloat(), preview.height / scene.height.toFloat())
        val pl = IntArray(2).also { preview.getLocationInWindow(it) }
        // The touches go to the content view, so the preview's window offset minus the content's
        // is added to each point.
        val cl = IntArray(2).also { content.getLocationInWindow(it) }
        // A scene point is shifted so the scene centre is the origin, scaled by the fit, and
        // placed at the preview centre, so (640, 360) always lands in the middle of the preview.
        fun touch(action: Int, p: Vector2D) = shadowOf(content).onTouchListener.onTouch(content, MotionEvent.obtain(0, 0, action,
            (p.x - scene.width / 2f) * fit + preview.width / 2f + pl[0] - cl[0], (p.y - scene.height / 2f) * fit + preview.height / 2f + pl[1] - cl[1], 0))
        // The down event must be consumed, which shows the touch hit something editable; the
        // single move and the up follow without checks.
        assertTrue(touch(MotionEvent.ACTION_DOWN, from))
        touch(MotionEvent.ACTION_MOVE, from + by)
        touch(MotionEvent.ACTION_UP, from + by)
    }

    /**
     * Coordinates are compared within 0.01. A null actual value throws at the !!.
     */
    private fun assertNear(expected: Vector2D, actual: Vector2D?) {
        assertEquals(expected.x, actual!!.x, 0.01f)
        assertEquals(expected.y, actual.y, 0.01f)
    }

    @Test
    fun movesKnotsAndHandlesDeletesAKnotAndKeysTheSelectedKnots() {
        val activity = open("66666666-0000-0000-0000-000000000001") {
            it.copy(outline = keyable(CompoundCubicBSpline(listOf(CubicBSpline(listOf(
                CBKnot(Vector2D(0f, 0f), Vector2D(-10f, 0f), Vector2D(10f, 0f)), CBKnot(Vector2D(100f, 0f)), CBKnot(Vector2D(100f, 100f))), true)))))
        }
        val holder = activity.sceneHolder
        val fragment = activity.supportFragmentManager.findFragmentByTag("EditFragment") as EditFragment
        // All knots are read at time 0, before any keying.
        fun knots() = holder.scene.elements[0].outline.contours[0].knots.map { it.valueAtTime(0f) }
        // the path's layer shown in the panel puts the preview in points mode
        assertEquals(R.id.editmode_edit_points, holder.editMode)
        // no knot is selected yet: nothing to delete
        assertFalse(activity.findViewById<View>(R.id.deletePointButton).isEnabled)

        // The drag starts on knot 1 at (740, 360) and moves it 20 to the right, from (100, 0) to
        // (120, 0).
        drag(activity, Vector2D(740f, 360f), Vector2D(20f, 0f))
        assertNear(Vector2D(120f, 0f), knots()[1].p)

        // the out handle turned down: the in handle turns opposite and keeps its length
        drag(activity, Vector2D(650f, 360f), Vector2D(0f, 20f))
        assertNear(Vector2D(10f, 20f), knots()[0].curveOut)
        assertNear(Vector2D(-4.4721f, -8.9443f), knots()[0].curveIn)

        // Dragging the handle left knot 0 selected, so delete removes it, and the moved knot (120,
        // 0) becomes the first.
        activity.findViewById<View>(R.id.deletePointButton).performClick()
        assertEquals(2, knots().size)
        assertNear(Vector2D(120f, 0f), knots()[0].p)

        // The selection is set directly on the holder to both remaining knots of contour 0.
        holder.selection = SceneSelection(setOf(1L), selectedContour = 0, multiSelectPoints = setOf(0, 1))
        // Playhead 1000 of a layer running from 0 to 2000 is layer time 0.5.
        activity.seekTo(1000)
        assertTrue(activity.findViewById<View>(R.id.keyPointsButton).isEnabled)
        activity.findViewById<View>(R.id.keyPointsButton).performClick()
        // Each knot ends with exactly one keyframe, at 0.5; keying an unkeyed point adds no
        // keyframe at 0.
        assertTrue(holder.scene.elements[0].outline.contours[0].knots.all { it.p.keyed && it.p.keyframes.map { k -> k.time } == listOf(0.5f) })
        // After keying, the fragment reports a keyframe at the current time.
        assertTrue(fragment.activeKeyframeAtCurrentTime)
    }

    @Test
    fun dragsALiveShapeHandle() {
        val activity = open("66666666-0000-0000-0000-000000000002") {
            it.copy(liveShape = LiveShapeRef("com.prinovo.shapes.rectangle", mapOf("size" to KeyableUserParameterValue(Vector2D(100f, 50f)))))
        }
        val holder = activity.sceneHolder
        // A live shape layer opens the preview in live shape mode and stays there after the drag.
        assertEquals(R.id.editmode_live_shape, holder.editMode)
        // the right side's handle: half of the drag widens the shape, the other half moves it, so its left side stays
        drag(activity, Vector2D(740f, 360f), Vector2D(20f, 0f))
        val el = holder.scene.elements[0]
        // With a 20 drag, the size grows by 10 (100 to 110) and the location moves by 10 (640 to
        // 650).
        assertNear(Vector2D(110f, 50f), el.liveShape.paramValues["size"]!!.vec2DValue.valueAtTime(0f))
        assertEquals(650f, el.transform.location.valueAtTime(0f).x, 0.01f)
        assertEquals(R.id.editmode_live_shape, holder.editMode)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun liveShapeRowsTurnThePointsDialAndSetTheSizeAndInnerRadius() {
        // The star starts with no stored values, so its rows show their defaults.
        val activity = open("66666666-0000-0000-0000-000000000005") { it.copy(liveShape = LiveShapeRef("com.prinovo.shapes.star", emptyMap())) }
        val root = activity.supportFragmentManager.findFragmentByTag("ParamEditFragment")!!.requireView()
        fun row(name: String) = root.findViewWithTag<View>(name)
        // a hundred ticks span 3 to 30 points: ten ticks to the left add 2.7
        drag(row("points").findViewById(R.id.valueSpinner), -80f)
        // After ten ticks add 2.7, the shown 7.83 means the value was 5.13 before the drag.
        assertEquals("7.83", row("points").findViewById<TextView>(R.id.paramValue).text.toString())
        // the dial moves the size's Y after a tap on it
        tap(row("size").findViewById(R.id.pointY))
        drag(row("size").findViewById(R.id.valueSpinner), -80f)
        // the inner radius's bar dragged past its right end
        val bar = row("innerRadius").findViewById<View>(R.id.paramSeekBar)
        // A drag past the bar's right end clamps at the maximum, shown as "100%" and stored as 1.
        drag(bar, 411f)
        assertEquals("100%", row("innerRadius").findViewById<TextView>(R.id.paramValue).text.toString())

        // The values are read from the saved project, so all three edits must have been persisted.
        val shape = saved(activity).elements[0].liveShape.paramValues
        assertEquals(7.83f, shape.getValue("points").floatValue.valueAtTime(0f), 1e-4f)
        assertEquals(Vector2D(200f, 210f), shape.getValue("size").vec2DValue.valueAtTime(0f))
        assertEquals(1f, shape.getValue("innerRadius").floatValue.valueAtTime(0f), 0f)
    }

    /** The rows a menu content lambda adds, inline ones in line with the others. */
    private class MenuRows : MenuBuilder {
        val rows = mutableListOf<MenuItemBuilder>()
        /**
         * The label resource is ignored; a row's label is whatever its item builder sets.
         */
        override fun addItem(labelRes: Int, itemBuilder: MenuItemBuilder.() -> Unit) { rows += MenuItemBuilder().apply(itemBuilder) }
        override fun addSubmenu(itemBuilder: MenuItemBuilder.() -> Unit) { rows += MenuItemBuilder().apply(itemBuilder) }
        override fun addInline(enabled: Boolean, showBackground: Boolean, centered: Boolean, builder: MenuBuilder.() -> Unit) = builder()
        override fun setSelectionListener(listener: (Int) -> Unit) {}
        override fun addTopDivider() {}
        override fun setWidth(width: Int) {}
        override fun setRebuildEnabled(enabled: Boolean) {}
        override fun setAutoDismiss(enabled: Boolean) {}
    }

    @Test
    fun outlineMenuCutsTheSelectedContourOutOfTheFillClearsHandlesAndPicksAContour() {
        // Each contour is closed and made of three knots from x to x+50, and the first knot has
        // handles of ±5.
        val square = { x: Float -> CubicBSpline(listOf(CBKnot(Vector2D(x, 0f), Vector2D(-5f, 0f), Vector2D(5f, 0f)), CBKnot(Vector2D(x + 50f, 0f)), CBKnot(Vector2D(x + 50f, 50f))), true) }
        val activity = open("66666666-0000-0000-0000-000000000003") { it.copy(outline = keyable(CompoundCubicBSpline(listOf(square(0f), square(100f))))) }
        val holder = activity.sceneHolder
        val fragment = activity.supportFragmentManager.findFragmentByTag("EditFragment") as EditFragment
        // Contour 1 and its first knot are selected, so the fill and delete items act on that
        // contour.
        holder.selection = SceneSelection(setOf(1L), selectedContour = 1, selectedPoint = 0)
        val menu = MenuRows().also { OutlineMenuBuilder(fragment, holder, 24, 24, 1f).buildOutlineMenu(it) }
        // title, contours 2 and 1, then closed, fill and delete
        assertEquals(listOf("Contours", "Contour 2", "Contour 1", null, null, null), menu.rows.map { it.label })
        // The fill item sets exclude on the selected contour, cutting it out of the fill.
        menu.rows.first { it.iconRes == R.drawable.ic_fillshape }.action!!()
        assertTrue(holder.scene.elements[0].outline.contours[1].exclude)
        // The delete item clears both handles of the selected knot and leaves the knot in place.
        menu.rows.first { it.iconRes == R.drawable.ac_ic_delete }.action!!()
        val knot = holder.scene.elements[0].outline.contours[1].knots[0].valueAtTime(0f)
        assertNull(knot.curveIn)
        assertNull(knot.curveOut)
        // Row 2, labelled "Contour 1", selects contour index 0.
        menu.rows[2].action!!()
        assertEquals(0, holder.selection.selectedContour)
        // on contour 0 the fill and delete items are hidden
        val first = MenuRows().also { OutlineMenuBuilder(fragment, holder, 24, 24, 1f).buildOutlineMenu(it) }
        assertTrue(first.rows.takeLast(2).all { it.hidden })
        // The closed item toggles the selected contour, so contour 0 goes from closed to open.
        first.rows.first { it.iconRes == R.drawable.ic_closedshape }.action!!()
        assertFalse(holder.scene.elements[0].outline.contours[0].closed)
    }

    @Test
    fun keysBothHandlesOfTheSelectedKnot() {
        val activity = open("66666666-0000-0000-0000-000000000004") {
            it.copy(outline = keyable(CompoundCubicBSpline(listOf(CubicBSpline(listOf(
                CBKnot(Vector2D(0f, 0f), Vector2D(-10f, 0f), Vector2D(10f, 0f)), CBKnot(Vector2D(100f, 0f))), true)))))
        }
        val holder = activity.sceneHolder
        val fragment = activity.supportFragmentManager.findFragmentByTag("EditFragment") as EditFragment
        // Only knot 0's out handle is selected.
        holder.selection = SceneSelection(setOf(1L), selectedContour = 0, selectedPoint = 0, selectedHandle = ControlHandle.OUT)
        activity.seekTo(1000)
        // Keying at time 0.5 keys both handles of the selected knot but not its point.
        fragment.addKeyframeToSelectedKnots()
        val knot = holder.scene.elements[0].outline.contours[0].knots[0]
        // The handles have to be cast to KeyableVector2D before their keyed flag can be read.
        assertTrue((knot.curveIn as KeyableVector2D).keyed && (knot.curveOut as KeyableVector2D).keyed)
        assertFalse(knot.p.keyed)
    }
}
