/*
 * Drives the editor's media and audio panels through Robolectric, with a fake media store as the
 * source of albums, images and songs. The setup installs the fake, grants storage permissions and
 * opens an editor whose scene has a single shape layer. The tests then long-press the add buttons,
 * wait for the asynchronously filled lists, tap rows, and check the scene, the player state and
 * any dialog.
 */
package com.prinovo.app.motion.activities

import host.waitUntil
import host.row
import host.openEditor
import android.Manifest
import app.mediabrowser.MediaTracker
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.app.motion.scene.FillType
import com.prinovo.motioz.R
import host.MediaStoreFake
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The editor's media panel, opened with a long press on the media or audio button. */
@RunWith(RobolectricTestRunner::class)
class EditMediaPanelTest {
    /**
     * Application context shared by the setup, the permission grants and the media player data
     * sources.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: EditActivity

    @Before
    fun openEditor() {
        // The fake store is installed before the editor opens, so it is in place for the editor's
        // first media queries.
        MediaStoreFake.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The scene holds exactly one element, so a picked image becomes element index 1 and the
        // count goes from 1 to 2.
        activity = openEditor("panel", "<scene formatVersion=\"105\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"8000\">\n" +
            "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n</scene>")
    }

    @Test
    fun theAlbumChosenListsItsItemsAndTheTappedImageBecomesALayer() {
        // Camera gets items at 1000 and 2000 and Trips one at 3000, so Trips holds the newest item
        // overall.
        MediaStoreFake.addImage("a1.png", "Camera", 1000, 640, 480)
        val photo = MediaStoreFake.addImage("a2.png", "Camera", 2000, 640, 480)
        MediaStoreFake.addImage("t1.png", "Trips", 3000)

        activity.findViewById<View>(R.id.addMediaButton).performLongClick()
        waitUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        val menu = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.menuList)
        // A RecyclerView only creates its child rows after measure and layout, so without these
        // two calls childCount would be 0.
        menu.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST))
        menu.layout(0, 0, 600, 1200)
        // one row per album, newest first, then the app's samples
        assertEquals(3, menu.childCount)
        // Index 1 is Camera: Trips comes first because its newest item (3000) is newer than
        // Camera's (2000), and index 2 is the samples row.
        menu.getChildAt(1).performClick()

        val panel = activity.findViewById<RecyclerView>(R.id.mediaList)
        waitUntil { panel.adapter != null }
        assertEquals(View.VISIBLE, panel.visibility)
        // Inside the album a2 (2000) is newer than a1 (1000), so it is listed first.
        assertEquals(listOf("a2.png", "a1.png"), (0..1).map { row(panel, it).findViewById<TextView>(R.id.displayName).text.toString() })

        row(panel, 0).performClick()
        // The layer is added asynchronously, and the size 2 means the box plus the new layer.
        waitUntil { activity.sceneHolder.scene.elements.size == 2 }
        val layer = activity.sceneHolder.scene.elements[1]
        // Both values are compared as one list so that a failure shows them together.
        assertEquals(listOf(photo, FillType.MEDIA), listOf(layer.fillImage, layer.fillType))
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun aSongTappedPlaysTappedAgainStopsAndOneThatCantPlayTellsSo() {
        // The shadow media player only knows data sources registered with it: the broken song
        // throws an IOException when it is opened, and the good one reports a duration of 3000 ms.
        val song = MediaStoreFake.addSong("s1.mp3", "Song", "Album", 1, "Artist", 1, "Pop")
        val broken = MediaStoreFake.addSong("s2.mp3", "Broken", "Album", 1, "Artist", 1, "Pop")
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, broken), java.io.IOException("unreadable"))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, song), ShadowMediaPlayer.MediaInfo(3000, 0))

        activity.findViewById<View>(R.id.addAudioButton).performLongClick()
        val list = activity.findViewById<RecyclerView>(R.id.audioList)
        waitUntil { list.adapter != null }
        // each row shows the song's title and artist
        val songRow = row(list, 0)
        assertEquals("Song Artist", "${songRow.findViewById<TextView>(R.id.albumTitle).text} ${songRow.findViewById<TextView>(R.id.albumInfo).text}")
        // a redraw of the row keeps the artist
        MediaTracker.changed(song)
        assertEquals("Artist", songRow.findViewById<TextView>(R.id.albumInfo).text.toString())
        row(list, 0).performClick()
        // Playback starts off the click's call stack, so the test waits for a player to appear
        // before checking it.
        waitUntil { activity.currentPlayer != null }
        assertTrue(activity.currentPlayer!!.isPlaying)
        assertNull(activity.previewUri)

        // the selected song again stops its preview
        row(list, 0).performClick()
        assertNull(activity.currentPlayer)

        // The second row is the broken song, and its IOException should surface as the
        // unsupported-media dialog rather than a crash.
        row(list, 1).performClick()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals(app.getString(R.string.media_not_support), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertNull(activity.previewUri)
    }
}
