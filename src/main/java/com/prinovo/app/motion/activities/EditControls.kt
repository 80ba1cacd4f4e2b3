package com.prinovo.app.motion.activities

import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.core.ProjectFiles
import app.layers.LayerParentMenu
import app.motion.ui.EasingEditorFragment
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.activities.edit.widgets.TimelineLayoutManager
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.app.motion.scene.KeyableTransform
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneElementType
import com.prinovo.app.motion.scene.SceneHolderState
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.app.motion.scene.duration
import com.prinovo.app.motion.scene.keyable
import com.prinovo.app.motion.scene.serializer.MalformedSceneException
import com.prinovo.app.motion.scene.serializer.unserializeScene
import com.prinovo.motioz.R
import java.util.UUID

/** The editor's request for a project or element picked in SceneBrowserActivity. */
const val REQUEST_SCENE = 12

/**
 * Joins the editor's controls: the clip timeline's scroll moves the playhead, and the buttons under
 * the time display play and pause, undo and redo, set the selected layer's parent, open the easing
 * editor and add a project or element as a layer.
 */
internal fun EditActivity.joinEditControls() {
    val setPosition = SetPositionLambda(this)
    // The playhead stands at the timeline's start edge: the clips scroll under it
    findViewById<RecyclerView>(R.id.timelineRecycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) =
            setPosition((recyclerView.layoutManager as TimelineLayoutManager).playheadTime)
    })
    findViewById<Button>(R.id.playButton).setOnClickListener { togglePlayback(it as Button) }
    findViewById<View>(R.id.undoButton).setOnClickListener { UndoAndSyncRunnable(this).run() }
    findViewById<View>(R.id.redoButton).setOnClickListener { RedoAndSyncRunnable(this).run() }
    findViewById<View>(R.id.parentButton).setOnClickListener { showParentMenu(it) }
    findViewById<View>(R.id.easingButton).setOnClickListener { toggleEasingEditor() }
    findViewById<View>(R.id.addSceneButton).setOnClickListener {
        startActivityForResult(Intent(this, SceneBrowserActivity::class.java), REQUEST_SCENE)
    }
    val enable = { _: SceneHolderState ->
        findViewById<View>(R.id.undoButton).isEnabled = undoManager.canUndo
        findViewById<View>(R.id.redoButton).isEnabled = undoManager.canRedo
        val layer = sceneHolder.selection.selectedElement != null
        findViewById<View>(R.id.parentButton).isEnabled = layer
        findViewById<View>(R.id.easingButton).isEnabled = layer
    }
    enable(sceneHolder.state)
    sceneHolder.subscribe(enable)
}

/** Plays through the player's media coordinator, or pauses; while it plays the time display follows the coordinator. */
private fun EditActivity.togglePlayback(button: Button) {
    button.isSelected = !button.isSelected
    button.setText(if (button.isSelected) R.string.pause else R.string.play)
    if (!button.isSelected) return scenePlayer.pause()
    scenePlayer.play()
    button.post(object : Runnable {
        override fun run() {
            if (!button.isSelected) return
            showTime((scenePlayer.mediaCoord.renderedCts / 1_000_000).toInt())
            button.postDelayed(this, 40)
        }
    })
}

/** The parent menu of the selected layer; the layer picked there, or none, becomes its parent. */
private fun EditActivity.showParentMenu(anchor: View) {
    val element = EditFragmentHelper.selectedElement(this) ?: return
    LayerParentMenu(this, scene = sceneHolder.scene, thumbnailMaker = thumbnailMaker).show(anchor, selectedElement = element) { parent ->
        sceneHolder.update(element.copy(parent = parent))
    }
}

/** Opens the easing editor on the selected layer's keyframe at the playhead, or closes it. */
private fun EditActivity.toggleEasingEditor() {
    val open = supportFragmentManager.findFragmentByTag("EasingEditor")
    supportFragmentManager.beginTransaction().apply {
        if (open != null) remove(open) else add(R.id.editPanels, EasingEditorFragment(), "EasingEditor")
    }.commit()
}

/**
 * The project [projectID] as a layer from the playhead on, for its length, centred on the scene and
 * linked to its project, which may be updated later.
 */
internal fun EditActivity.addSceneLayer(projectID: String) {
    val nested = try {
        unserializeScene(ProjectFiles.projectFile(this, projectID).readText())
    } catch (e: MalformedSceneException) {
        Toast.makeText(this, R.string.project_unreadable, Toast.LENGTH_LONG).show()
        return
    }
    val scene = sceneHolder.scene
    val element = SceneElement(
        type = SceneElementType.Scene,
        startTime = currentTime,
        endTime = currentTime + (nested.duration.takeIf { it > 0 } ?: AppPreferences.defaultLayerDuration),
        id = (scene.elements.maxOfOrNull { it.id } ?: 0) + 1,
        label = nested.title,
        transform = KeyableTransform(location = keyable(Vector3D(scene.width / 2f, scene.height / 2f)),
            pivot = keyable(Vector2D(nested.width / 2f, nested.height / 2f))),
        nestedScene = nested,
        linkedSceneUUID = runCatching { UUID.fromString(projectID) }.getOrNull(),
    )
    sceneHolder.scene = scene.copy(elements = scene.elements + element)
}

/** Scrolls the editor's panels, once [panel] is laid out, so that it shows: a panel that a control opens may lie under the others. */
fun revealPanel(panel: View) = panel.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        v.removeOnLayoutChangeListener(this)
        v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true)
    }
})
