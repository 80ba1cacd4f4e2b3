/*
 * Drives EditActivity on small two-layer projects. It covers loading and saving a project,
 * selecting a clip and moving it by touch on the timeline with undo and redo, and dragging a
 * keyframe inside a clip. Edits go through sceneHolder, and the project file is read after pausing
 * or destroying the activity to see what was saved. Times are milliseconds snapped to frames of a
 * 30-per-second grid, which is why the drags land on whole frames.
 */
package com.prinovo.app.motion.activities

import host.editorController
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.app.motion.scene.KeyableFloat
import com.prinovo.app.motion.scene.Keyframe
import com.prinovo.motioz.R
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import app.core.ProjectFiles
import com.prinovo.app.motion.scene.serializer.unserializeScene
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EditActivityTest {
    @Test
    fun loadsEditsAndSavesTheProject() {
        val app = RuntimeEnvironment.getApplication()
        // The project file is written before the activity starts, so setup loads it by the id in
        // the intent.
        val file = ProjectFiles.projectFile(app, "55555555-0000-0000-0000-000000000001").apply {
            writeText("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
                "<scene formatVersion=\"105\" title=\"Clip\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\">\n" +
                "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n" +
                "    <drawing id=\"2\" label=\"Sketch\" startTime=\"500\" endTime=\"1500\" />\n" +
                "</scene>")
        }
        val intent = Intent(app, EditActivity::class.java).putExtra("projectID", "55555555-0000-0000-0000-000000000001")
        // setup takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(EditActivity::class.java, intent).setup()
        val activity = controller.get()
        val holder = activity.sceneHolder
        assertEquals(listOf("Box", "Sketch"), holder.scene.elements.map { it.label })

        // selecting a layer is no undo step
        activity.onItemTapped(2)
        // Tapping item 2 leaves id 2, Sketch, as the only selection.
        assertEquals(setOf(2L), holder.selection.selectedElements)
        assertFalse(activity.undoManager.canUndo)

        val sketch = holder.scene.elements[1]
        // update swaps in a changed copy of the element, and the scene reflects it at once.
        holder.update(sketch.copy(startTime = 1000, endTime = 2000))
        assertEquals(1000, holder.scene.elements[1].startTime)

        controller.pause().stop().destroy()
        // Destroying the activity writes the file: Box keeps 0-2000, and Sketch shows its new
        // times.
        assertEquals(listOf(0 to 2000, 1000 to 2000), unserializeScene(file.readText()).elements.map { it.startTime to it.endTime })
    }

    /**
     * Returns the activity's controller so a test can pause and resume it; the scene runs 3000 ms.
     */
    private fun open(id: String) = editorController(id, "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Clip\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"3000\">\n" +
            "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n" +
            "    <drawing id=\"2\" label=\"Sketch\" startTime=\"500\" endTime=\"1500\" />\n" +
            "</scene>")

    /** Presses the clip at x, holds it until it turns into a drag, moves it by dx and lets go. */
    private fun drag(activity: EditActivity, x: Float, dx: Float) {
        // Idle first so the timeline has laid out its clip views.
        shadowOf(Looper.getMainLooper()).idle()
        val clip = activity.findViewById<RecyclerView>(R.id.timelineRecycler)!!.findViewHolderForAdapterPosition(0)!!.itemView
        // Every event is at the clip's vertical middle, with down and event times of 0.
        fun touch(action: Int, at: Float) = clip.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, clip.height / 2f, 0))
        touch(MotionEvent.ACTION_DOWN, x)
        // Advancing the looper 600 ms lets the press turn into a drag before the move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        touch(MotionEvent.ACTION_MOVE, x + dx)
        touch(MotionEvent.ACTION_UP, x + dx)
    }

    /**
     * The timeline's scale; drag distances are given as seconds times this.
     */
    private fun pixelsPerSecond(activity: EditActivity) =
        (activity.findViewById<RecyclerView>(R.id.timelineRecycler)!!.layoutManager as com.prinovo.app.motion.activities.edit.widgets.TimelineLayoutManager).pixelsPerSecond

    @Test
    fun timelineListsLayersAndClipDragMovesByWholeFramesThenUndoAndRedo() {
        val controller = open("55555555-0000-0000-0000-000000000002")
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        val rows = activity.findViewById<RecyclerView>(R.id.layerList)!!
        // The list shows the upper layer first, so Sketch, id 2, comes before Box.
        assertEquals(listOf("Sketch", "Box"), (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.rowTitle)!!.text.toString() })
        assertEquals("00:00:00", activity.findViewById<TextView>(R.id.timeDisplay)!!.text.toString())

        // Row 1 is Box, id 1.
        rows.getChildAt(1).performClick()
        assertEquals(setOf(1L), activity.sceneHolder.selection.selectedElements)
        // 0.51 s to the right: the clip lands on the start of frame 15, 500 ms
        drag(activity, 120f, 0.51f * pixelsPerSecond(activity))
        val box = activity.sceneHolder.scene.elements[0]
        // 0.51 s is 15.3 frames at 30 per second; the start snaps to frame 15, 500 ms, and the
        // 2000 ms length is kept.
        assertEquals(500 to 2500, box.startTime to box.endTime)

        // each step is saved when the editor is left
        fun saved(): Pair<Int, Int> {
            // Pausing writes the file, so it is read between pause and resume.
            controller.pause()
            return unserializeScene(ProjectFiles.projectFile(activity, activity.projectID).readText()).elements[0].let { it.startTime to it.endTime }.also { controller.resume() }
        }
        assertEquals(500 to 2500, saved())
        activity.findViewById<View>(R.id.undoButton).performClick()
        assertEquals(0 to 2000, saved())
        // After undo, the holder's editing serial matches the undo manager's current one.
        assertEquals(activity.undoManager.currentSerial(), activity.sceneHolder.editingSerial)
        activity.findViewById<View>(R.id.redoButton).performClick()
        assertEquals(500 to 2500, saved())
        // With the one step redone, there is nothing left to redo.
        assertFalse(activity.findViewById<View>(R.id.redoButton).isEnabled)
    }

    @Test
    fun keyframeIsNotDroppedOntoAnotherKeyframesFrame() {
        val activity = open("55555555-0000-0000-0000-000000000003").get()
        val holder = activity.sceneHolder
        val box = holder.scene.elements[0]
        // Two opacity keyframes at times 0 and 0.5 of the clip, that is 0 ms and 1000 ms into
        // Box's 2000 ms.
        holder.update(box.copy(transform = box.transform.copy(opacity = KeyableFloat(true, listOf(Keyframe(1f, 0f), Keyframe(0f, 0.5f)), emptyList()))))
        // Selecting Box shows its keyframes on its timeline clip.
        activity.onItemTapped(1)
        val clipWidth = 2 * pixelsPerSecond(activity)
        val grip = activity.resources.getDimensionPixelSize(R.dimen.timelineGripWidth)
        // Keyframe times are laid out between the two grips, so time 0.5 is half the inner width
        // past the left grip.
        val middleKey = grip + 0.5f * (clipWidth - 2 * grip)

        // onto frame 0, where the first keyframe is: refused
        drag(activity, middleKey, -1.0f * pixelsPerSecond(activity))
        // A drop at 0 ms would share frame 0 with the first keyframe, so both keep their times.
        assertEquals(listOf(0f, 0.5f), holder.scene.elements[0].transform.opacity.keyframes.map { it.time })

        // to 500 ms: it moves to the middle of frame 15
        drag(activity, middleKey, -0.5f * pixelsPerSecond(activity))
        val times = holder.scene.elements[0].transform.opacity.keyframes.map { it.time }
        assertEquals(0f, times[0])
        // The middle of frame 15 is 15.5 / 30 s, about 516.7 ms; the time is kept as a whole 516
        // ms over the 2000 ms clip.
        assertEquals(516 / 2000f, times[1], 1e-6f)
        // The keyframe move is recorded as an undoable step.
        assertTrue(activity.undoManager.canUndo)
    }
}
