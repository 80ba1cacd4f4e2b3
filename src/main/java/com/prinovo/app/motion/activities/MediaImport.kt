package com.prinovo.app.motion.activities

import android.app.AlertDialog
import android.net.Uri
import android.provider.MediaStore
import app.core.BackgroundTask
import app.core.ContextProvider
import app.net.logDebug
import bspline.fromRectangle
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.app.motion.scene.CompoundCubicBSpline
import com.prinovo.app.motion.scene.FillType
import com.prinovo.app.motion.scene.KeyableTransform
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneElementType
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.app.motion.scene.keyable
import com.prinovo.motioz.R
import media.MediaFactory
import media.MediaFile
import media.probeMedia
import java.io.FileNotFoundException
import kotlin.math.min

/** The rotation in degrees the media store records for [uri]; 0 when it records none. */
fun EditActivity.mediaRotation(uri: Uri): Int =
    contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.ORIENTATION), null, null, null)?.use {
        if (it.moveToFirst() && !it.isNull(0)) it.getInt(0) else 0
    } ?: 0

/** Reads the picked media in the background, then adds each as a layer or tells why it can't be. */
fun EditActivity.importMedia(entries: ArrayList<EditActivity.MediaEntry>) {
    BackgroundTask.start(null, MediaInfoCollector(entries, this, ContextProvider(this))).onResult { results ->
        results.forEach { addMediaLayer(it) }
    }
}

/**
 * A new layer filled with the image or video, from the playhead on: a rectangle of the media's
 * shape, as large as fits the scene, in its middle. An image lasts the default layer duration, a
 * video its own length.
 */
fun EditActivity.addMediaLayer(result: EditActivity.MediaImportResult) {
    val uri: Uri
    var width: Int
    var height: Int
    val duration: Int
    var video = false
    when (result) {
        is EditActivity.MediaImportResult.ImageInfoResult -> {
            uri = result.entry.uri
            width = if (result.isRotated) result.height else result.width
            height = if (result.isRotated) result.width else result.height
            duration = AppPreferences.defaultLayerDuration
        }
        is EditActivity.MediaImportResult.VideoInfoResult -> {
            logDebug(AddVideoInfoLog(result.info))
            val rotated = result.info.orientation % 180 != 0
            uri = result.entry.uri
            width = if (rotated) result.info.height else result.info.width
            height = if (rotated) result.info.width else result.info.height
            duration = result.info.durationMs.toInt()
            video = true
        }
        else -> {
            val message = when (result) {
                EditActivity.MediaImportResult.NoVideoTrack -> R.string.media_no_video_track
                EditActivity.MediaImportResult.TooShort -> R.string.media_too_short
                EditActivity.MediaImportResult.TooLarge -> R.string.media_too_large
                else -> R.string.error_reading_media
            }
            AlertDialog.Builder(this).setTitle(R.string.media_cannot_be_added).setMessage(message)
                .setPositiveButton(R.string.button_ok, null).show()
            return
        }
    }
    val scene = sceneHolder.scene
    if (width <= 0 || height <= 0) {
        width = scene.width
        height = scene.height
    }
    val fit = min(scene.width.toFloat() / width, scene.height.toFloat() / height)
    val w = width * fit / 2
    val h = height * fit / 2
    val element = SceneElement(
        type = SceneElementType.Shape,
        startTime = currentTime,
        endTime = currentTime + duration,
        id = (scene.elements.maxOfOrNull { it.id } ?: 0) + 1,
        transform = KeyableTransform(location = keyable(Vector3D(scene.width / 2f, scene.height / 2f))),
        fillImage = if (video) null else uri,
        fillVideo = if (video) uri else null,
        fillType = FillType.MEDIA,
        outline = keyable(CompoundCubicBSpline(listOf(fromRectangle(-w, -h, w, h))))
    )
    sceneHolder.scene = scene.copy(elements = scene.elements + element)
}

/**
 * A new audio layer playing the song at [uri] from the playhead on, as long as the song and looped
 * when [loop]; a song that can't be read is refused as other media is.
 */
fun EditActivity.addAudioLayer(uri: Uri, loop: Boolean) {
    BackgroundTask.start(null) {
        try { probeMedia(ContextProvider(this), uri) } catch (e: FileNotFoundException) { null } catch (e: SecurityException) { null }
    }.onResult { song ->
        if (song !is MediaFile || !MediaFactory.hasAudio(song)) return@onResult addMediaLayer(EditActivity.MediaImportResult.Failed)
        val scene = sceneHolder.scene
        val element = SceneElement(
            type = SceneElementType.Audio,
            startTime = currentTime,
            endTime = currentTime + song.durationMs.toInt(),
            id = (scene.elements.maxOfOrNull { it.id } ?: 0) + 1,
            label = song.title ?: song.filename ?: "",
            src = uri,
            loop = loop
        )
        sceneHolder.scene = scene.copy(elements = scene.elements + element)
    }
}
