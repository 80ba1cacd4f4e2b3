/*
 * Browses MediaStoreFake's songs through AudioBrowserActivity4_0. The category list counts songs,
 * albums, artists and genres, an album opens as a new AudioBucketFragment, and tapping a song
 * finishes the activity with that song's URI as an AUDIO result. Without storage permission, the
 * screen shows an empty view and a retry button that asks for the permission again. Before each
 * test the store is reinstalled with the same two songs.
 */
package com.prinovo.app.motion.activities.audiobrowser

import host.waitUntil
import host.row
import android.Manifest
import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import audio.AudioBucketFragment
import com.prinovo.motioz.R
import host.MediaStoreFake
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioBrowserActivity4_0Test {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var beta: Uri

    /** Two songs of one album by one artist, in two genres. */
    @Before
    fun fillMediaStore() {
        MediaStoreFake.install()
        MediaStoreFake.addSong("a.mp3", "Alpha", "Road", 7, "Band", 1, "Rock")
        // Beta's URI is kept because Beta is the song picked and returned at the end of the first
        // test.
        beta = MediaStoreFake.addSong("b.mp3", "Beta", "Road", 7, "Band", 2, "Jazz")
    }

    private fun texts(list: RecyclerView, vararg ids: Int) =
        (0 until list.adapter!!.itemCount).map { p -> row(list, p).let { r -> ids.joinToString(" ") { r.findViewById<TextView>(it).text } } }

    @Test
    fun listsTheCategoriesOpensAnAlbumAndReturnsThePickedSong() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(AudioBrowserActivity4_0::class.java).setup().get()
        val categories = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { categories.adapter != null }
        // Two songs in two genres, but both share one album and one artist.
        assertEquals(listOf("Songs 2", "Albums 1", "Artists 1", "Genres 2"), texts(categories, R.id.audioCategoryName, R.id.audioCategoryCount))

        row(categories, 1).performClick()
        // Each opened bucket is added as a new fragment, so the last fragment is the one most
        // recently opened.
        fun top() = activity.supportFragmentManager.fragments.last() as AudioBucketFragment
        fun topList() = top().view?.findViewById<RecyclerView>(R.id.bucketList)
        // The list is looked up afresh because the fragment and its adapter appear only after the
        // click.
        waitUntil { topList()?.adapter != null }
        assertEquals(listOf("Road 2"), texts(topList()!!, R.id.audioItemTitle, R.id.audioItemInfo))

        row(topList()!!, 0).performClick()
        // Opening the album adds another bucket, and the wait is for its two songs.
        waitUntil { topList()?.adapter?.itemCount == 2 }
        assertEquals("Road", top().requireView().findViewById<TextView>(R.id.bucketTitle).text)
        assertEquals(listOf("Alpha Band", "Beta Band"), texts(topList()!!, R.id.audioItemTitle, R.id.audioItemInfo))

        // Row 1 is Beta.
        row(topList()!!, 1).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(beta, shadowOf(activity).resultIntent.getParcelableExtra<Uri>("selectedUri"))
        assertEquals("AUDIO", shadowOf(activity).resultIntent.getStringExtra("mediaType"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutStoragePermissionItShowsTheRetryButton() {
        // No permission is granted here, so the list is hidden behind the retry view.
        val activity = Robolectric.buildActivity(AudioBrowserActivity4_0::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.retryButton).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerView).visibility)
        activity.findViewById<View>(R.id.retryButton).performClick()
        // Retry must request read access again.
        assertTrue(Manifest.permission.READ_EXTERNAL_STORAGE in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
