package com.prinovo.app.motion.activities

import android.content.Intent
import app.core.ProjectFiles
import com.prinovo.app.motion.scene.serializer.unserializeScene
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EditActivityTest {
    @Test
    fun loadsEditsUndoesAndSavesTheProject() {
        val app = RuntimeEnvironment.getApplication()
        val file = ProjectFiles.projectFile(app, "55555555-0000-0000-0000-000000000001").apply {
            writeText("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
                "<scene formatVersion=\"105\" title=\"Clip\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\">\n" +
                "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n" +
                "    <drawing id=\"2\" label=\"Sketch\" startTime=\"500\" endTime=\"1500\" />\n" +
                "</scene>")
        }
        val intent = Intent(app, EditActivity::class.java).putExtra("projectID", "55555555-0000-0000-0000-000000000001")
        val controller = Robolectric.buildActivity(EditActivity::class.java, intent).setup()
        val activity = controller.get()
        val holder = activity.sceneHolder
        assertEquals(listOf("Box", "Sketch"), holder.scene.elements.map { it.label })

        // selecting a layer is no undo step
        activity.onItemTapped(2)
        assertEquals(setOf(2L), holder.selection.selectedElements)
        assertFalse(activity.undoManager.canUndo)

        val sketch = holder.scene.elements[1]
        holder.update(sketch.copy(startTime = 1000, endTime = 2000))
        assertEquals(1000, holder.scene.elements[1].startTime)
        UndoAndSyncRunnable(activity).run()
        assertEquals(500, holder.scene.elements[1].startTime)
        assertEquals(activity.undoManager.currentSerial(), holder.editingSerial)
        RedoAndSyncRunnable(activity).run()
        assertEquals(1000, holder.scene.elements[1].startTime)

        controller.pause().stop().destroy()
        assertEquals(listOf(0 to 2000, 1000 to 2000), unserializeScene(file.readText()).elements.map { it.startTime to it.endTime })
    }
}
