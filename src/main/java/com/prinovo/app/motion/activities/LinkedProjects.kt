package com.prinovo.app.motion.activities

import androidx.appcompat.app.AlertDialog
import app.core.ProjectFiles
import app.net.logDebug
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.copyUpdatingElements
import com.prinovo.app.motion.scene.serializer.MalformedSceneException
import com.prinovo.app.motion.scene.serializer.unserializeScene
import com.prinovo.motioz.R
import kotlin.jvm.internal.Ref

/** The scene of the project [element] links to, as saved now; null when it is gone or unreadable. */
private fun linkedScene(activity: EditActivity, element: SceneElement): Scene? {
    val file = ProjectFiles.projectFile(activity, element.linkedSceneUUID ?: return null)
    if (!file.exists()) return null
    return try { unserializeScene(file.readText()) } catch (e: MalformedSceneException) { null }
}

/** Offers to update the layers whose linked project was saved after the layer took its scene. */
fun askUpdateLinkedProjects(activity: EditActivity) {
    val upToDate = Ref.IntRef()
    val needUpdate = Ref.IntRef()
    val missing = Ref.IntRef()
    for (element in activity.sceneHolder.rootScene.elements.filter { it.linkedSceneUUID != null }) {
        val scene = linkedScene(activity, element)
        when {
            scene == null -> missing.element++
            scene.modifiedTime > element.nestedScene.modifiedTime -> { logDebug(activity, ScenePairLog(scene, element)); needUpdate.element++ }
            else -> upToDate.element++
        }
    }
    logDebug(activity, UpdateLinkedProjectsLog(upToDate, needUpdate, missing))
    if (needUpdate.element == 0) return
    AlertDialog.Builder(activity)
        .setMessage(R.string.update_linked_projects_message)
        .setPositiveButton(R.string.update_linked_projects, UpdateLinkedProjectsClickListener(activity))
        .setNegativeButton(android.R.string.cancel, DismissDialogClickListener)
        .show()
}

/** Each layer whose linked project changed takes that project's scene, all in one undo step. */
fun updateLinkedProjects(activity: EditActivity) {
    val holder = activity.sceneHolder
    holder.rootScene = holder.rootScene.copyUpdatingElements { element ->
        linkedScene(activity, element)?.takeIf { it.modifiedTime > element.nestedScene.modifiedTime }?.let { element.copy(nestedScene = it) } ?: element
    }
    logDebug(activity, UpdateLinkedProjectsOutLog())
}
