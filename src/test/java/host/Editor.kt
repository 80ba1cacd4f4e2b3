package host

import android.content.Intent
import app.core.ProjectFiles
import com.prinovo.app.motion.activities.EditActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Writes [xml] as the project [id] and opens the editor on it, as a tap on its row in the project list does. */
fun openEditor(id: String, xml: String): EditActivity = editorController(id, xml).get()

/** [openEditor], with the controller that leaves (pause) and comes back (resume). */
fun editorController(id: String, xml: String): ActivityController<EditActivity> {
    val app = RuntimeEnvironment.getApplication()
    ProjectFiles.projectFile(app, id).writeText(xml)
    return Robolectric.buildActivity(EditActivity::class.java, Intent(app, EditActivity::class.java).putExtra("projectID", id)).setup()
}
