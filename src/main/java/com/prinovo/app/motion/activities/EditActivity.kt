package com.prinovo.app.motion.activities

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.app.Activity
import android.app.ProgressDialog
import android.os.Handler
import android.view.ViewConfiguration
import androidx.annotation.StringRes
import com.prinovo.app.motion.scene.EMPTY_SCENE_SELECTION
import com.prinovo.app.motion.scene.RequestRerenderTask
import android.view.ScaleGestureDetector
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.export.relinkHolder
import app.preview.gesture.PreviewZoomGestureHandler
import app.preview.gesture.TimelineAdapter2
import app.preview.gesture.TimelineEditAdapter
import app.preview.gesture.TimelineItemTouchCallback
import com.prinovo.app.motion.activities.edit.widgets.TimelineLayoutManager
import com.prinovo.app.motion.lens.KeyablePathRoot
import com.prinovo.app.motion.lens.Lens
import com.prinovo.app.motion.lens.PropertyLens
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.KeyableTransform
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneThumbnailMaker
import com.prinovo.app.motion.scene.formatFrameNumber
import com.prinovo.app.motion.scene.serializer.MalformedSceneException
import com.prinovo.widget.AlightMenu
import kotlin.reflect.typeOf
import app.core.ProjectFiles
import app.core.findEnumByName
import com.prinovo.app.motion.activities.edit.fragments.EditFragment
import com.prinovo.app.motion.activities.edit.fragments.EffectsFragment
import com.prinovo.app.motion.activities.edit.fragments.ParamEditFragment
import com.prinovo.app.motion.activities.edit.fragments.onPreviewTouch
import com.prinovo.app.motion.scene.SceneHolder
import com.prinovo.app.motion.scene.ScenePlayer
import com.prinovo.app.motion.scene.SceneSelection
import com.prinovo.app.motion.scene.UndoManager
import com.prinovo.app.motion.scene.UndoSnapshot
import com.prinovo.app.motion.scene.serializer.serializeScene
import com.prinovo.app.motion.scene.serializer.unserializeScene
import com.prinovo.motioz.R
import androidx.fragment.app.FragmentManager
import app.export2.exportScene
import app.motion.ui.ExportActivity
import app.net.logDebug
import app.save.ExportResult
import com.prinovo.app.motion.scene.ExportParams
import com.prinovo.app.motion.scene.Scene
import java.util.UUID
import kotlin.jvm.internal.Ref
import media.MediaFile
import media.MediaSummary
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

    /** The project as saved last, and when it was changed last. */
    private var savedScene: Scene? = null
    private var modifiedTime = 0L

    /** The playhead, in milliseconds. */
    var currentTime = 0
        private set

    /** Sent with each event of the lag notice. */
    var lagFeedback = 0L

    /** The media whose preview player is being made; null when none is loading. */
    var previewUri: Uri? = null
    /** The player of the media preview that plays. */
    var currentPlayer: MediaPlayer? = null

    /** The layer list. */
    lateinit var adapter: TimelineAdapter2
    /** Zoom of the clip timeline; 1 is the default. */
    var timelineScale = 1f
    /** The layer whose row waits to be scrolled to; 0 for none. */
    var pendingScroll = 0L
    lateinit var thumbnailMaker: SceneThumbnailMaker
    /** The layer the clip timeline shows. */
    private var timelineElementId: Long? = null
    /** Pinch zoom, two-finger pan and double tap of the preview. */
    lateinit var previewZoom: PreviewZoomGestureHandler
    /** Draws the scene in the preview's surface. */
    lateinit var scenePlayer: ScenePlayer

    /** The editor's state, under the name the share and preview helpers use. */
    val editor get() = sceneHolder
    /** The project version being edited; work asked for under another one is dropped. */
    val currentIndex get() = undoManager.currentSerial()

    /** Pinch of the selection on the preview (PinchGestureListener). */
    val dragHelper = DragHelper()
    val scaleHelper = ScaleHelper(this)
    var multiSelectDragInProgress = false
    var multiSelectScaleInProgress = false
    /** The pinch focus at its last event. */
    var gestureStartX = 0f
    var gestureStartY = 0f
    /** The progress shown by showProgressDialog; refreshPreview ends it. */
    var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        projectID = intent.getStringExtra("projectID")!!
        val scene = try {
            unserializeScene(ProjectFiles.projectFile(this, projectID).readText())
        } catch (e: MalformedSceneException) {
            Toast.makeText(this, R.string.project_unreadable, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        sceneHolder = SceneHolder(scene)
        savedScene = scene
        modifiedTime = scene.modifiedTime
        // Media that was moved is found again by its name, and the project keeps its new place
        sceneHolder.relinkHolder(this)
        if (sceneHolder.rootScene != scene) saveProject()
        undoManager = UndoManager(sceneHolder)
        scenePlayer = ScenePlayer(this, "edit")
        scenePlayer.onSceneChange(sceneHolder.state)
        sceneHolder.subscribe { scenePlayer.onSceneChange(it) }
        findViewById<SurfaceView>(R.id.surfaceView).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) { scenePlayer.surface = holder.surface }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { scenePlayer.surface = holder.surface }
            override fun surfaceDestroyed(holder: SurfaceHolder) { scenePlayer.surface = null }
        })
        runDeferred(this, ShowSurfaceRunnable(this)::run)
        thumbnailMaker = SceneThumbnailMaker("timeline", this, 96, 96)

        adapter = TimelineAdapter2(sceneHolder) { onItemTapped(it) }
        findViewById<RecyclerView>(R.id.layerList).apply {
            layoutManager = LinearLayoutManager(this@EditActivity)
            adapter = this@EditActivity.adapter
            ItemTouchHelper(TimelineItemTouchCallback(this@EditActivity.adapter)).attachToRecyclerView(this)
        }
        findViewById<RecyclerView>(R.id.timelineRecycler).layoutManager = TimelineLayoutManager(this)
        findViewById<View>(R.id.addMediaButton).setOnClickListener { MediaBrowserLauncher(this).launch() }
        findViewById<View>(R.id.addAudioButton).setOnClickListener { AudioBrowserLauncher(this).launch() }
        // A long press opens the media panel instead: albums and their items, or song previews
        findViewById<View>(R.id.addMediaButton).setOnLongClickListener { showMediaMenu(it); true }
        findViewById<View>(R.id.addAudioButton).setOnLongClickListener { showAudioPreviews(); true }
        findViewById<View>(R.id.moreButton).setOnClickListener { AlightMenu(this, ContextMenuBuilder(this)).showPopupFrom(it) }
        sceneHolder.subscribe { showTimelineOf(it.selection.selectedElements.singleOrNull()) }
        previewZoom = PreviewZoomGestureHandler(sceneHolder, this)
        val pinch = ScaleGestureDetector(this, PinchGestureListener(this))
        // What no panel or edit mode takes is the preview's: zoom, pinch, and a tap that ends the selection
        val guide = PreviewGuideTouchListener(Ref.FloatRef(), Ref.FloatRef(), this)
        findViewById<View>(android.R.id.content).setOnTouchListener { v, event ->
            (supportFragmentManager.findFragmentByTag("EditFragment") as? EditFragment)?.onPreviewTouch(event, v) == true ||
                ((previewZoom.onTouchEvent(event) || pinch.onTouchEvent(event)) or guide.onTouch(v, event))
        }
        findViewById<View>(R.id.shareButton).setOnClickListener {
            AlightMenu(this) {
                addItem(R.string.share_as_image) { onClick(ImageShareExporter(currentIndex, this@EditActivity, false)) }
                addItem(R.string.export_and_share) { onClick { saveProject(); startActivity(Intent(this@EditActivity, ExportActivity::class.java).putExtra("projectID", projectID).putExtra("currentTime", currentTime)) } }
            }.showPopupFrom(it)
        }
        seekTo(0)
        joinEditControls()
        // The effect panel and the parameter panel of the selected layer
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.editPanels, EditFragment(), "EditFragment")
                .add(R.id.editPanels, ParamEditFragment(), "ParamEditFragment")
                .add(R.id.editPanels, EffectsFragment(), "EffectsFragment").commitNow()
        }
        askUpdateLinkedProjects(this)
    }

    /** Shows the clip of layer [id] on the timeline, or none. */
    private fun showTimelineOf(id: Long?) {
        if (id == timelineElementId) return
        timelineElementId = id
        findViewById<RecyclerView>(R.id.timelineRecycler).adapter = id?.let {
            TimelineEditAdapter(sceneHolder, thumbnailMaker, it, ::editingProperties, ::editingProperties) { 0 }
        }
    }

    /** The keyable properties whose keyframes the clip timeline and the easing editor work on. */
    @Suppress("UNCHECKED_CAST")
    fun editingProperties(): List<Lens<SceneElement, Keyable<*>>> {
        val transform = KeyablePathRoot(SceneElement::class, typeOf<KeyableTransform>(), SceneElement::transform)
        return listOf(KeyableTransform::location, KeyableTransform::pivot, KeyableTransform::scale, KeyableTransform::rotation, KeyableTransform::opacity)
            .map { PropertyLens(SceneElement::class, it.returnType, transform, it) as Lens<SceneElement, Keyable<*>> }
    }

    override fun onPause() {
        super.onPause()
        saveProject()
    }

    /** Writes the project; a changed one with the time of the change, which the projects linking it compare. */
    fun saveProject() {
        if (!::sceneHolder.isInitialized) return
        if (sceneHolder.rootScene != savedScene) modifiedTime = System.currentTimeMillis()
        savedScene = sceneHolder.rootScene
        ProjectFiles.projectFile(this, projectID).writeText(serializeScene(sceneHolder.rootScene.copy(modifiedTime = modifiedTime)))
    }

    fun seekTo(time: Int) {
        showTime(time)
        val fphs = sceneHolder.scene.framesPerHundredSeconds
        scenePlayer.seek((time.toLong() * fphs / 100000).toInt())
    }

    /** Shows [time] as the playhead's without moving the player, as while it plays. */
    fun showTime(time: Int) {
        currentTime = time
        val fphs = sceneHolder.scene.framesPerHundredSeconds
        findViewById<TextView>(R.id.timeDisplay).text =
            formatFrameNumber((time.toLong() * fphs / 100000).toInt(), fphs, "mm:ss:ff")
    }

    /** A tap on a timeline row selects its layer alone. */
    fun onItemTapped(id: Long) {
        sceneHolder.selection = SceneSelection(selectedElements = setOf(id))
    }

    /**
     * The media browser's pick (request 11) becomes a new layer; the audio browser's (request 8) an audio layer;
     * the scene browser's (request [REQUEST_SCENE]) becomes a nested-scene layer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 11 && resultCode == RESULT_OK) {
            val uri = data?.getParcelableExtra<Uri>("selectedUri") ?: return
            val type = findEnumByName(MediaType.values(), data.getStringExtra("mediaType") ?: return) ?: return
            MediaPickResultHandler(this).onMediaChosen(MediaSummary(uri, type))
        } else if (requestCode == 8 && resultCode == RESULT_OK) {
            val uri = data?.getParcelableExtra<Uri>("selectedUri") ?: return
            MediaPickHandler(this)(MediaSummary(uri, MediaType.AUDIO))
        } else if (requestCode == REQUEST_SCENE && resultCode == RESULT_OK) {
            addSceneLayer(data?.getStringExtra("projectID") ?: return)
        }
    }

    /** Puts the song at [uri] into the project as an audio layer, which plays with the preview and the exports. */
    fun playAudio(uri: Uri, loop: Boolean) = addAudioLayer(uri, loop)

    /** Hides the in-editor media and audio lists once a pick is [done]. */
    fun finishMediaPick(done: Boolean) {
        if (!done) return
        findViewById<View>(R.id.mediaList).visibility = View.GONE
        findViewById<View>(R.id.audioList).visibility = View.GONE
    }

    fun onShareResult(result: ExportResult) = logDebug(ShareResultLogTag(result))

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
        if (::scenePlayer.isInitialized) scenePlayer.release()
    }
}

/** Runs [action] on the main thread after what is queued there now. */
fun runDeferred(activity: EditActivity, action: () -> Unit) {
    activity.window.decorView.post(action)
}

/** The frame rate of exports from the editor: the project's own, in frames per hundred seconds. */
fun exportFps(activity: EditActivity) = activity.sceneHolder.scene.framesPerHundredSeconds

/** [exportScene] with its defaults; [hasVoiceOverThumb] first asks whether to save or share. */
fun Activity.exportSceneWithDefaults(scene: Scene, player: ScenePlayer?, projectID: String, params: ExportParams, extension: String, mimeType: String,
                                     progressMessage: String, shareMessage: String, onComplete: ((ExportResult) -> Unit)?, fm: FragmentManager, hasVoiceOverThumb: Boolean) =
    exportScene(scene, player, UUID.fromString(projectID), params, extension, mimeType, progressMessage, shareMessage, onComplete, sharePrompt = hasVoiceOverThumb, fragmentManager = fm)

/** A touch on the preview shorter than this, in milliseconds, may be a tap. */
fun tapTimeout(activity: EditActivity) = ViewConfiguration.getTapTimeout()

/** A touch on the preview that moves less than this, in pixels, may be a tap. */
fun touchSlop(activity: EditActivity) = ViewConfiguration.get(activity).scaledTouchSlop

/** A tap on the preview ends the selection. */
fun onPreviewTap(activity: EditActivity) {
    activity.sceneHolder.selection = EMPTY_SCENE_SELECTION
}

/** Has the player draw its current frame again, on its render thread. */
fun schedulePreviewUpdate(activity: EditActivity) = activity.scenePlayer.runInRenderer(RequestRerenderTask(activity.scenePlayer))

/** Shows [message] with a spinner, over the editor, until refreshPreview. */
fun showProgressDialog(activity: EditActivity, @StringRes message: Int) {
    activity.progressDialog = ProgressDialog(activity).apply {
        setMessage(activity.getString(message))
        setCancelable(false)
        show()
    }
}

/** The handler the preview's work is posted to: the main thread's. */
fun previewHandler(activity: EditActivity) = Handler(activity.mainLooper)

/** Drops the frames the player holds, so that none drawn before is used again. */
fun resetPreviewState(activity: EditActivity) = activity.scenePlayer.clearTexCaches()

/** Draws the preview again with its media read anew, then ends the progress shown for the work before. */
fun refreshPreview(activity: EditActivity) {
    logDebug(activity, RefreshPreviewLog)
    activity.scenePlayer.forceRedraw()
    activity.progressDialog?.dismiss()
}
