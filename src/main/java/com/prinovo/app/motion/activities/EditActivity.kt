package com.prinovo.app.motion.activities

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.core.ProjectFiles
import com.prinovo.app.motion.scene.SceneHolder
import com.prinovo.app.motion.scene.SceneSelection
import com.prinovo.app.motion.scene.UndoManager
import com.prinovo.app.motion.scene.UndoSnapshot
import com.prinovo.app.motion.scene.serializer.serializeScene
import com.prinovo.app.motion.scene.serializer.unserializeScene
import com.prinovo.motioz.R
import media.MediaFile
import media.MediaType

/**
 * The editor, started with the extra "projectID": loads that project file, edits it through
 * [sceneHolder] with [undoManager] keeping the steps, and saves it when the editor is left.
 */
class EditActivity : AppCompatActivity() {
    lateinit var projectID: String
    lateinit var sceneHolder: SceneHolder
    lateinit var undoManager: UndoManager

    /** The state before the gesture in progress. */
    var undoSnapshot: UndoSnapshot? = null

    /** The playhead, in milliseconds. */
    var currentTime = 0
        private set

    /** Sent with each event of the lag notice. */
    var lagFeedback = 0L

    /** The media whose preview player is being made; null when none is loading. */
    var previewUri: Uri? = null
    /** The player of the media preview that plays. */
    var currentPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        projectID = intent.getStringExtra("projectID")!!
        sceneHolder = SceneHolder(unserializeScene(ProjectFiles.projectFile(this, projectID).readText()))
        undoManager = UndoManager(sceneHolder)
    }

    override fun onPause() {
        super.onPause()
        saveProject()
    }

    fun saveProject() {
        ProjectFiles.projectFile(this, projectID).writeText(serializeScene(sceneHolder.rootScene))
    }

    fun seekTo(time: Int) {
        currentTime = time
    }

    /** A tap on a timeline row selects its layer alone. */
    fun onItemTapped(id: Long) {
        sceneHolder.selection = SceneSelection(selectedElements = setOf(id))
    }

    /** Media picked for import, with its rotation in degrees. */
    data class MediaEntry(val type: MediaType, val uri: Uri, val rotation: Int)

    /** What reading a picked medium gave. */
    sealed class MediaImportResult {
        data class ImageInfoResult(val width: Int, val height: Int, val isRotated: Boolean, val mime: String?, val entry: MediaEntry) : MediaImportResult()
        data class VideoInfoResult(val info: MediaFile, val entry: MediaEntry) : MediaImportResult()
        object Failed : MediaImportResult()
        object NoVideoTrack : MediaImportResult()
        object TooShort : MediaImportResult()
        object TooLarge : MediaImportResult()
    }

    override fun onDestroy() {
        super.onDestroy()
        currentPlayer?.release()
        currentPlayer = null
    }
}

/** Runs [action] on the main thread after what is queued there now. */
fun runDeferred(activity: EditActivity, action: () -> Unit) {
    activity.window.decorView.post(action)
}
