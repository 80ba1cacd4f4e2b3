/*
 * Exercises the editor's controls on a 411 by 891 dp screen: the layers panel, its menu and taps
 * on the preview, scrolling the timeline, play and pause, and thumbnails on a video layer's clip.
 * Each test opens its own project id through open, which writes a two-layer scene, optionally adds
 * attributes to Box and taps a layer row. Playback and thumbnails run off the main thread, so run
 * lets real time pass with the looper's clock kept level, and waitUntil polls for results.
 */
package com.prinovo.app.motion.activities

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.app.motion.activities.edit.widgets.TimelineLayoutManager
import com.prinovo.motioz.R
import host.openEditor
import host.drag
import host.tap
import host.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EditControlsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The editor on two layers, Box (0-2 s) and Sketch (0.5-1.5 s) over it, with [select] tapped in the layer list. */
    private fun open(id: String, select: String? = null, box: String = ""): EditActivity {
        // box is spliced into Box's element as extra attributes, such as a video fill.
        val activity = openEditor(id, "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Clip\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"3000\">\n" +
            "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" $box/>\n" +
            "    <drawing id=\"2\" label=\"Sketch\" startTime=\"500\" endTime=\"1500\" />\n</scene>")
        waitUntil { true }
        // Rows are matched by title, so select names a layer label.
        if (select != null) tap(layerRow(activity, select))
        return activity
    }

    private fun layerRow(activity: EditActivity, label: String): View {
        val rows = activity.findViewById<RecyclerView>(R.id.layerList)
        // first throws if no visible row has that title.
        return (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.findViewById<TextView>(R.id.rowTitle).text == label }
    }

    private fun selected(activity: EditActivity) = activity.sceneHolder.selection.selectedElements

    @Test
    fun withALayersPanelOpenTheBarAndListTakeTapsAndATapOnThePreviewEndsTheSelection() {
        val activity = open("77777777-0000-0000-0000-000000000001", select = "Box")
        assertEquals(setOf(1L), selected(activity))
        // Selecting a layer shows the edit panel.
        assertEquals(View.VISIBLE, activity.supportFragmentManager.findFragmentByTag("EditFragment")!!.requireView().visibility)

        tap(activity.findViewById(R.id.moreButton))
        val menu = shadowOf(app).latestPopupWindow
        assertTrue(menu.isShowing)
        // The menu is dismissed so it does not catch the next tap.
        menu.dismiss()
        tap(layerRow(activity, "Sketch"))
        assertEquals(setOf(2L), selected(activity))

        // a drag on the preview keeps the layer; a tap ends the selection
        val preview = activity.findViewById<View>(R.id.surfaceView)
        // A drag on the preview's upper part leaves the selection as it is.
        drag(preview, 100f, y = preview.height / 4f)
        assertEquals(setOf(2L), selected(activity))
        tap(preview, y = preview.height / 4f)
        assertTrue(selected(activity).isEmpty())
    }

    @Test
    fun scrollingTheTimelineMovesThePlayhead() {
        val activity = open("77777777-0000-0000-0000-000000000002", select = "Box")
        val timeline = activity.findViewById<RecyclerView>(R.id.timelineRecycler)
        // Drags left by 1.51 s worth of pixels, past the touch slop so the timeline scrolls.
        drag(timeline, -1.51f * (timeline.layoutManager as TimelineLayoutManager).pixelsPerSecond, pastSlop = true)
        // 1510 ms reads as 1 s and frame 15 at 30 frames per second.
        assertEquals("00:01:15", activity.findViewById<TextView>(R.id.timeDisplay).text.toString())
        assertEquals(1510.0, activity.currentTime.toDouble(), 10.0)
    }

    /** Lets the host run for [ms] of real time, and the main looper's clock with it. */
    private fun run(ms: Long) = repeat((ms / 40).toInt()) {
        Thread.sleep(40)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
    }

    @Test
    fun playMovesThePlayheadPauseHoldsItAndPlayGoesOnFromThere() {
        val activity = open("77777777-0000-0000-0000-000000000003")
        val play = activity.findViewById<Button>(R.id.playButton)
        val time = activity.findViewById<TextView>(R.id.timeDisplay)
        tap(play)
        assertEquals("Pause", play.text.toString())
        run(1000)
        val moved = activity.currentTime
        assertTrue("$moved", moved > 200)
        // The text is fixed-width and zero-padded, so comparing it as a string is enough to tell
        // the time moved.
        assertTrue(time.text.toString(), time.text.toString() > "00:00:00")
        run(400)
        assertTrue(activity.currentTime > moved)

        tap(play)
        assertEquals("Play", play.text.toString())
        waitUntil("paused") { !activity.scenePlayer.mediaCoord.isPlaying }
        // renderedCts is divided by 1,000,000 below to compare it with currentTime's milliseconds.
        val held = activity.scenePlayer.mediaCoord.renderedCts
        val shown = time.text.toString()
        run(400)
        // While paused, neither the rendered time nor the shown time moves.
        assertEquals(held, activity.scenePlayer.mediaCoord.renderedCts)
        assertEquals(shown, time.text.toString())

        tap(play)
        run(400)
        // Playing again goes on past the held point.
        assertTrue("${activity.currentTime} after ${held / 1_000_000}", activity.currentTime > held / 1_000_000)
        tap(play)
        // Paused again so playback does not run on past the test.
        waitUntil("paused") { !activity.scenePlayer.mediaCoord.isPlaying }
    }

    @Test
    fun aVideoLayersClipShowsItsKeyFramesThumbnails() {
        // The extractor and metadata retriever shadows are registered for this file's uri, giving
        // it one 64x36 avc track.
        val video = Uri.fromFile(File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) })
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, video), MediaFormat.createVideoFormat("video/avc", 64, 36), ByteArray(64))
        // a track without a duration has its sample times at 0 here: the first key frame stands for the whole video
        ShadowMediaMetadataRetriever.addFrame(app, video, 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        // Box gets a media fill from this video.
        val activity = open("77777777-0000-0000-0000-000000000004", select = "Box", box = "fillType=\"media\" fillVideo=\"$video\" ")

        val clip = activity.findViewById<RecyclerView>(R.id.timelineRecycler).findViewHolderForAdapterPosition(0)!!.itemView
        val thumbs = clip.findViewById<LinearLayout>(R.id.clipThumbs)
        // Null while a thumbnail view has no bitmap yet.
        fun frame(i: Int) = ((thumbs.getChildAt(i) as ImageView).drawable as? BitmapDrawable)?.bitmap
        // Box's 2 s clip gets one thumbnail per second, filled in asynchronously.
        waitUntil("both seconds' thumbnails") { thumbs.childCount == 2 && frame(0) != null && frame(1) != null }
        // Pixel (1, 1) of each thumbnail is red, the colour of the single added frame.
        assertEquals(listOf(Color.RED, Color.RED), listOf(frame(0)!!.getPixel(1, 1), frame(1)!!.getPixel(1, 1)))
    }
}
