/*
 * Reads the project named by the "projectID" extra, builds the export rows and the video settings
 * controls, and turns a tapped row into an export. Each settings control replaces settings with a
 * changed copy and refreshes the bitrate label. A tapped export is parked in pending, may pass
 * through a special event fragment, the trial popup and the purchase screen, and is consumed once
 * by exportPending. The trial popup's close is seen by a back stack listener, and the purchase
 * screen's answer arrives in onActivityResult.
 */
package app.motion.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaFormat
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.billing.AccountManager
import app.account.billing.toBenefitFlags
import app.core.ProjectFiles
import app.event.ReleaseEventFragment
import app.export.ScenePackager
import app.export2.ClaimStatus
import app.export2.WatermarkClaimer
import app.export2.exportScene
import app.project.share.PackageUploadCallback
import app.project.share.PcvModel
import app.project.share.ProjectShareActions
import app.project.share.ThumbnailSet
import app.tickets.TicketManager
import com.prinovo.account.LicenseBenefit
import com.prinovo.account.LicenseManager
import com.prinovo.account.SpecialEvent
import com.prinovo.account.findActiveSpecialEvent
import com.prinovo.app.motion.activities.PurchaseActivity
import com.prinovo.app.motion.activities.formatByteSize
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.app.motion.scene.ExportFormat
import com.prinovo.app.motion.scene.ExportParams
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElementType
import com.prinovo.app.motion.scene.SceneThumbnailMaker
import com.prinovo.app.motion.scene.applyWatermarkRemovalTicket
import com.prinovo.app.motion.scene.duration
import com.prinovo.app.motion.scene.filteringTrialItems
import com.prinovo.app.motion.scene.serializer.unserializeScene
import com.prinovo.app.motion.scene.sha1
import com.prinovo.motioz.R
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The export screen, opened from the editor with the extras "projectID" and "currentTime" (the play head, in
 * milliseconds): a row for each export, the video's settings holder, and the project package's row, which
 * uploads the project for a share link. An export runs through [exportScene] once the licence gate lets it:
 * the trial popup for member effects a user has no licence for, then the watermark choice.
 */
class ExportActivity : AppCompatActivity(), ExportListContract, ExportListContract.ExportListener, PackageUploadCallback {
    private lateinit var projectID: String
    private lateinit var scene: Scene
    /**
     * Never mutated in place: every control listener swaps in a copy, so the value read later by
     * showBitrate or a tap is the latest full set of choices.
     */
    private lateinit var settings: ExportSettings
    /** The export that waits for the trial popup to close or for the watermark choice. */
    private var pending: Pair<Int, ExportSettings?>? = null
    /**
     * Set when the trial popup is added, and cleared by the back stack listener the first time the
     * stack empties afterwards.
     */
    private var trialShown = false

    override val activity: Activity get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export)
        // The extra must be present or this throws; exportPending later also parses it with
        // UUID.fromString, so it must be a UUID string.
        projectID = intent.getStringExtra("projectID")!!
        scene = unserializeScene(ProjectFiles.projectFile(this, projectID).readText())
        // Defaults: the shorter scene side as resolution and the whole frames per second, quality
        // 50, H.264 in MP4, a 1 s keyframe interval, with audio. For example, a 1920x1080 scene at
        // 2997 gives 1080 and 29 fps, since the integer division drops the fraction.
        settings = ExportSettings(min(scene.width, scene.height), scene.framesPerHundredSeconds / 100, 50, AppPreferences.VideoCodec.H264AVC,
            AppPreferences.ContainerFormat.MP4, AppPreferences.QualityLevel.FULL, 1, true, false)
        val rows = listOf(R.id.action_export_video to R.string.export_video, R.id.action_export_gif to R.string.export_gif,
            R.id.action_export_png to R.string.export_png, R.id.action_export_png_zip to R.string.export_png_zip,
            R.id.action_share_project to R.string.project_package).map { (id, title) -> ExportRow(id, getString(title)) }
        findViewById<RecyclerView>(R.id.exportList).apply {
            layoutManager = LinearLayoutManager(this@ExportActivity)
            adapter = ExportListAdapter(this@ExportActivity, rows, ItemClickFunction(this@ExportActivity),
                ShowSettingsHolderFunction(this@ExportActivity), MediaSizeDisplayFunction(this@ExportActivity))
        }
        setUpSettingsHolder()
        supportFragmentManager.addOnBackStackChangedListener {
            // The trial popup closed: the watermark choice comes next, unless the purchase screen it opened is in front
            if (trialShown && supportFragmentManager.backStackEntryCount == 0) {
                trialShown = false
                // When the activity is not resumed, trialShown is still cleared, so this listener
                // will not offer the watermark choice later; pending stays set until another
                // export replaces it.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) chooseWatermark()
            }
        }
    }

    private fun setUpSettingsHolder() {
        val descending = DescendingValueComparator<ExportListContract.Entry>()
        // Presets above AppPreferences.maxRes are dropped and the current resolution is added, so
        // the spinner always has an entry for it, even an off-list value such as 1000 for a
        // 1000x1500 scene; distinct removes the duplicate when it is already a preset.
        val resolutions = (listOf(2160, 1440, 1080, 720, 540, 480, 360).filter { it <= AppPreferences.maxRes } + settings.resolution)
            .distinct().map { SettingEntry("${it}p", it) }.sortedWith(descending)
        // The current frame rate is added in the same way, so a 29 fps default from a 29.97 fps
        // project gets its own entry.
        val rates = (listOf(60, 30, 25, 24, 15, 12) + settings.frameRate).distinct().map { SettingEntry("$it fps", it) }.sortedWith(descending)
        val intervals = listOf(1, 2, 5, 10).map { SettingEntry("$it s", it) }
        // indexOfFirst always finds a match here, because the current value was added to both
        // lists; the keyframe spinner starts at index 0, which is the 1 s default.
        choice(R.id.resolutionSpinner, resolutions, resolutions.indexOfFirst { it.value == settings.resolution }) { settings = settings.copy(resolution = it.value) }
        choice(R.id.frameRateSpinner, rates, rates.indexOfFirst { it.value == settings.frameRate }) { settings = settings.copy(frameRate = it.value) }
        choice(R.id.codecSpinner, AppPreferences.VideoCodec.values().toList(), 0) { settings = settings.copy(codec = it) }
        choice(R.id.keyframeSpinner, intervals, 0) { settings = settings.copy(keyframeInterval = it.value) }
        findViewById<SeekBar>(R.id.qualitySeekBar).apply {
            progress = settings.qualityPercent
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    settings = settings.copy(qualityPercent = progress)
                    showBitrate()
                }
                override fun onStartTrackingTouch(bar: SeekBar) {}
                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
        }
        findViewById<CheckBox>(R.id.audioCheckBox).apply {
            isChecked = settings.includeAudio
            setOnCheckedChangeListener { _, checked -> settings = settings.copy(includeAudio = checked) }
        }
        showBitrate()
    }

    /**
     * The ArrayAdapter shows each entry's toString, which for SettingEntry is its label; a
     * selection hands the entry itself to pick, then refreshes the bitrate.
     */
    private fun <T> choice(id: Int, entries: List<T>, selected: Int, pick: (T) -> Unit) = findViewById<Spinner>(id).apply {
        adapter = ArrayAdapter(this@ExportActivity, android.R.layout.simple_spinner_item, entries)
        setSelection(selected)
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, rowId: Long) {
                pick(entries[position])
                showBitrate()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /** The video's frame size at [ExportSettings.resolution] lines, the shorter side, in the project's proportions. */
    private fun videoSize(settings: ExportSettings): Pair<Int, Int> {
        // The shorter side is scaled to the chosen resolution and the longer side follows:
        // 1920x1080 at 720 gives a scale of 0.667 and 1280x720, while a portrait 1080x1920 gives
        // 720x1280.
        val scale = settings.resolution.toDouble() / min(scene.width, scene.height)
        return (scene.width * scale).roundToInt() to (scene.height * scale).roundToInt()
    }

    /**
     * The estimate gets the pixel count of that frame size, the chosen frame rate and the settings
     * themselves.
     */
    private fun bitrate(settings: ExportSettings) =
        videoSize(settings).let { (width, height) -> ExportBitrateCalculator.estimateBitrate(width * height, settings.frameRate, settings) }

    private fun showBitrate() {
        // The value is divided by one million for display, so 8000000 shows as 8.0.
        findViewById<TextView>(R.id.bitrateText).text = getString(R.string.export_bitrate, bitrate(settings) / 1_000_000.0)
    }

    override fun showSettingsHolder(id: Int) {
        val holder = findViewById<View>(R.id.exportSettingsHolder)
        // The video row's button toggles the holder; any other id hides it.
        holder.visibility = if (id == R.id.action_export_video && holder.visibility != View.VISIBLE) View.VISIBLE else View.GONE
    }

    override fun updateMediaSizeDisplay(id: Int) {
        // The id is not used. Media shared by several places is counted once by its uri, and a
        // negative size counts as zero.
        val media = MediaInfoListProvider(arrayOf(projectID), this)().flatMap { it.values }.distinctBy { it.uri }
        findViewById<TextView>(R.id.mediaSizeText).text = getString(R.string.package_media_size, formatByteSize(media.sumOf { it.size.coerceAtLeast(0L) }))
    }

    override fun onItemClickListener(id: Int) {
        // The project package row uploads directly and skips the licence gate.
        if (id == R.id.action_share_project) {
            ProjectShareActions.PackageUploader.upload(PcvModel(this, listOf(projectID)), this)
            return
        }
        // Only the video row carries settings; the others pass null, so exportPending uses the
        // project's own size and frame rate.
        val exportSettings = settings.takeIf { id == R.id.action_export_video }
        // While the special event for MemberEffects is the current one, the event fragment is
        // shown first and is handed the export id and settings.
        if (LicenseManager.findActiveSpecialEvent(LicenseBenefit.MemberEffects)?.eventId == SpecialEvent.currentEventId()) {
            val event = ReleaseEventFragment.newInstance(true).apply { exportId = id; this.exportSettings = exportSettings }
            supportFragmentManager.beginTransaction().add(android.R.id.content, event).addToBackStack(null).commit()
        } else {
            onExportSelected(id, exportSettings, false)
        }
    }

    /** [alternate] is the special event's export with the watermark. */
    override fun onExportSelected(id: Int, settings: ExportSettings?, alternate: Boolean) {
        // Stored before any branch, so whichever path ends in exportPending finds it. The
        // alternate path exports with the watermark at once, skipping the trial popup and the
        // watermark choice.
        pending = id to settings
        if (alternate) {
            exportPending(true)
        } else if (scene.filteringTrialItems().isNotEmpty() && LicenseBenefit.MemberEffects !in LicenseManager.licenseBenefits) {
            trialShown = true
            supportFragmentManager.beginTransaction().add(android.R.id.content, TrialFragment.newInstance(projectID)).addToBackStack(null).commit()
        } else {
            chooseWatermark()
        }
    }

    /** A licence that removes the watermark exports at once; otherwise the purchase screen offers a ticket or "no thanks". */
    private fun chooseWatermark() {
        // exportPending returns Unit, so this returns early without opening the purchase screen.
        if (AccountManager.isWatermarkRemoved()) return exportPending(false)
        // The screen offers only RemoveWatermark and preselects the ticket option when the user
        // already holds a watermark removal ticket.
        startActivityForResult(Intent(this, PurchaseActivity::class.java)
            .putExtra("benefits", listOf(LicenseBenefit.RemoveWatermark).toBenefitFlags())
            .putExtra("showTicketOption", true)
            .putExtra("showNoThanks", true)
            .putExtra("defaultIsTicket", TicketManager.instance.hasWatermarkRemoval()), WATERMARK_CHOICE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled screen or a missing result sends nothing; pending stays set but no export
        // runs.
        if (requestCode != WATERMARK_CHOICE || resultCode != RESULT_OK || data == null) return
        when {
            LicenseBenefit.RemoveWatermark in LicenseBenefit.fromFlags(data.getLongExtra("benefits", 0L)) -> exportPending(false)
            // A claim that succeeds, or was already applied, exports without the watermark as a
            // ticket export; any other status shows the error, or the status code when there is
            // none, and nothing is exported.
            data.getBooleanExtra("useTicket", false) -> WatermarkClaimer(projectID, scene.sha1, scene.duration, scene.modifiedTime).requestClaim { status, error ->
                if (status == ClaimStatus.success || status == ClaimStatus.success_already_applied) {
                    exportPending(false, ticket = true)
                } else {
                    AlertDialog.Builder(this).setMessage(error ?: status?.code).setPositiveButton(R.string.button_ok, DismissDialogListener).show()
                }
            }
            else -> exportPending(true)
        }
    }

    /**
     * The pending export at the project's size, frame rate and range; the video at its settings' size, frame
     * rate and bitrate, and without the audio layers when they leave audio out. A [ticket] export first asks
     * whether to save or share.
     */
    private fun exportPending(watermark: Boolean, ticket: Boolean = false) {
        // Cleared at once, so a second call for the same choice does nothing.
        val (id, settings) = pending ?: return
        pending = null
        val (width, height) = settings?.let { videoSize(it) } ?: (scene.width to scene.height)
        // The project's exact rate is kept when the chosen whole rate matches it: a 2997 project
        // with 29 fps chosen stays at 2997, while choosing 30 gives 3000.
        val fphs = settings?.frameRate?.takeIf { it != scene.framesPerHundredSeconds / 100 }?.times(100) ?: scene.framesPerHundredSeconds
        // Milliseconds become a frame index as ms × fphs / 100000, in Long to avoid overflow: 2500
        // ms at 3000 gives frame 75.
        val end = (scene.totalTime.toLong() * fphs / 100_000).toInt()
        val frame = (intent.getIntExtra("currentTime", 0).toLong() * fphs / 100_000).toInt()
        val format = when (id) {
            R.id.action_export_video -> ExportFormat.VIDEO_MPEG4
            R.id.action_export_gif -> ExportFormat.GIF
            R.id.action_export_png -> ExportFormat.PNG_PLAIN
            else -> ExportFormat.PNG_ZIP
        }
        // A single PNG covers only the frame at the play head, as frame to frame + 1; the other
        // formats run from frame 0 to end.
        var params = if (format == ExportFormat.PNG_PLAIN) ExportParams(width, height, fphs, frame, frame + 1, format, watermark = watermark)
            else ExportParams(width, height, fphs, 0, end, format, watermark = watermark)
        // The video settings also set the bitrate, the keyframe interval and the codec MIME type:
        // HEVC for H265HEVC, AVC otherwise.
        if (settings != null) params = params.copy(videoBitrate = bitrate(settings), idrInterval = settings.keyframeInterval,
            videoMime = if (settings.codec == AppPreferences.VideoCodec.H265HEVC) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC)
        if (ticket) params = params.applyWatermarkRemovalTicket(scene)
        val (extension, mimeType) = when (format) {
            ExportFormat.VIDEO_MPEG4 -> "mp4" to "video/mp4"
            ExportFormat.GIF -> "gif" to "image/gif"
            ExportFormat.PNG_PLAIN -> "png" to "image/png"
            else -> "zip" to "application/zip"
        }
        // Leaving audio out removes every audio element from a copy of the scene; the loaded scene
        // keeps them.
        val exported = if (settings?.includeAudio == false) scene.copy(elements = scene.elements.filter { it.type != SceneElementType.Audio }) else scene
        // With a ticket export, sharePrompt first asks whether to save or share.
        exportScene(exported, null, UUID.fromString(projectID), params, extension, mimeType, getString(R.string.exporting), getString(R.string.share),
            sharePrompt = ticket, fragmentManager = supportFragmentManager)
    }

    override val thumbnails: ThumbnailSet
        get() {
            // The scene is rendered four times as squares of 640, 320, 160 and 80 pixels, each
            // compressed to JPEG at quality 80, and all four are made again on every access of the
            // property.
            val (large, medium, small, tiny) = listOf(640, 320, 160, 80).map { side ->
                ByteArrayOutputStream().also { SceneThumbnailMaker("share", this, side, side).makeThumbnail(scene).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
            }
            return ThumbnailSet(large, medium, small, tiny)
        }

    /**
     * The package holds one entry, the project's own file under its id.
     */
    override fun getScenePackager() = ScenePackager().apply { addEntry(projectID, ProjectFiles.projectFile(this@ExportActivity, projectID)) }

    override fun onProjectMissing() = Toast.makeText(this, R.string.project_unreadable, Toast.LENGTH_LONG).show()

    override fun showUploadProgress() = Toast.makeText(this, R.string.preparing_package, Toast.LENGTH_SHORT).show()

    /**
     * The request code is compared in onActivityResult, so other results sent to this activity are
     * ignored.
     */
    companion object {
        /** The request of the watermark choice on the purchase screen. */
        const val WATERMARK_CHOICE = 12
    }
}
