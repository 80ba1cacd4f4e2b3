/*
 * Walks a song from the audio browser into the editor. The add-audio button starts the browser for
 * a result, a category and then a song are tapped, and the browser's result is delivered back to
 * the editor by hand, which adds an audio layer. The test then checks the layer's fields, its row
 * in the layer list, and that saving keeps it. It also checks that the preview mixes and plays it
 * and that an export writes its samples into the video file. waitUntil is used wherever the
 * browser, editor or exporter finish work off the test thread.
 */
package com.prinovo.app.motion.activities

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.ProjectFiles
import app.media.EncodeResult
import audio.AudioBucketFragment
import com.prinovo.app.motion.activities.audiobrowser.AudioBrowserActivity4_0
import com.prinovo.app.motion.scene.ExportFormat
import com.prinovo.app.motion.scene.ExportParams
import com.prinovo.app.motion.scene.SceneElementType
import com.prinovo.app.motion.scene.SceneExporter
import com.prinovo.app.motion.scene.serializer.unserializeScene
import com.prinovo.motioz.R
import host.MediaStoreFake
import host.openEditor
import host.row
import host.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** In a class of its own: the app reads the device's codec list once, and the song's decoder must be on it by then. */
@RunWith(RobolectricTestRunner::class)
class AudioLayerTest {
    @Test
    fun aSongPickedInTheAudioBrowserBecomesAnAudioLayerThatThePreviewAndTheExportMix() {
        val app = RuntimeEnvironment.getApplication()
        // The fake media store and the storage permissions must be in place before the browser
        // queries songs.
        MediaStoreFake.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val song = MediaStoreFake.addWav("tone.wav", "Tone", "Band")
        val activity = openEditor("p3", "<scene formatVersion=\"105\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"8000\">\n</scene>")

        activity.findViewById<View>(R.id.addAudioButton).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The request code the editor uses for picking audio; the same intent starts the browser
        // and routes its result back.
        assertEquals(8, started.requestCode)
        val browser = Robolectric.buildActivity(AudioBrowserActivity4_0::class.java, started.intent).setup().get()
        val categories = browser.findViewById<RecyclerView>(R.id.recyclerView)
        // The category list fills asynchronously, so its adapter is null until it has loaded.
        waitUntil { categories.adapter != null }
        row(categories, 0).performClick()
        // The song list is in the fragment opened last, and is null until that fragment has a
        // view.
        fun songs() = (browser.supportFragmentManager.fragments.last() as AudioBucketFragment).view?.findViewById<RecyclerView>(R.id.bucketList)
        waitUntil { songs()?.adapter != null }
        row(songs()!!, 0).performClick()
        shadowOf(activity).receiveResult(started.intent, shadowOf(browser).resultCode, shadowOf(browser).resultIntent)

        waitUntil("the audio layer") { activity.sceneHolder.scene.elements.isNotEmpty() }
        val layer = activity.sceneHolder.scene.elements.single()
        // src is the value the fake store returned for the song, and the label is its title.
        assertEquals(listOf(SceneElementType.Audio, song, "Tone", 0, 1000), listOf(layer.type, layer.src, layer.label, layer.startTime, layer.endTime))
        assertEquals("Tone", row(activity.findViewById(R.id.layerList), 0).findViewById<TextView>(R.id.rowTitle).text)
        activity.saveProject()
        // The saved file reads back an element equal to the one in memory.
        assertEquals(layer, unserializeScene(ProjectFiles.projectFile(app, "p3").readText()).elements.single())

        // The song is in the preview's mix; playing from 00:00:00 gives its tone (about half volume)
        waitUntil("the song in the preview's mix") { activity.scenePlayer.mediaCoord.frameSource.connections().size == 1 }
        // by now the preview's muted output has run past the song
        Thread.sleep(1500)
        activity.findViewById<View>(R.id.playButton).performClick()
        waitUntil("the tone in the preview") { activity.scenePlayer.mediaCoord.audioLevel > 0.4f }

        // and a video export mixes it in as its one audio track: the file holds the song's samples besides 30 frames of 4 bytes
        var mixed: EncodeResult? = null
        val video = File(app.cacheDir, "p3.mp4")
        // Progress is ignored; the result is kept only when the export ends without an error.
        SceneExporter(app, activity.sceneHolder.scene, video, ExportParams(32, 18, 3000, 0, 30, ExportFormat.VIDEO_MPEG4), { _, _ -> },
            { _, error, result -> mixed = result.takeIf { error == null } }).start()
        waitUntil("the export") { mixed != null }
        assertEquals("0v1a", mixed!!.getProfile())
        // 30 * 4 + 10,000 is 10,120 bytes, so the file must be well beyond its frames alone.
        assertTrue(video.length() > 30 * 4 + 10_000)
    }
}
