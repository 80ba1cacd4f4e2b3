package host

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.ProjectFiles
import com.prinovo.app.motion.activities.EditActivity
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.serializer.unserializeScene
import com.prinovo.motioz.R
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

/** The project as the editor writes it when it is left (its onPause saves it). */
fun saved(activity: EditActivity): Scene {
    activity.saveProject()
    return unserializeScene(ProjectFiles.projectFile(activity, activity.projectID).readText())
}

/** "Add effect" on the layer panel opens the catalogue, unless it shows; then a tap on its row named [name]. */
fun addEffect(activity: EditActivity, name: String) {
    val catalogue = activity.findViewById<RecyclerView>(R.id.effectCatalogue)
    if (catalogue.visibility != View.VISIBLE) {
        tap(activity.supportFragmentManager.findFragmentByTag("EditFragment")!!.requireView().findViewById(R.id.addEffectButton))
    }
    waitUntil("the catalogue shows") { catalogue.childCount > 0 }
    tap((0 until catalogue.childCount).map(catalogue::getChildAt).first { it.findViewById<TextView>(R.id.recommendEffectName).text == name })
}
