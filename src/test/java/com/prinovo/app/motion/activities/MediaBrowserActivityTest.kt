/*
 * Tests the media browser's album and timeline views, the bucket view with its pager and info
 * dialog, the album dropdown, and the missing-permission state. A fake media store is filled with
 * three images on one day and two videos two days later. Each test launches the activity, waits
 * for the list adapter and acts on the rows. Picks come back through the result intent extras
 * "selectedUri" and "mediaType", and a bucket browser is started with "bucketId" and "bucketName".
 */
package com.prinovo.app.motion.activities

import host.waitUntil
import host.row
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.features.MediaDetailFragment
import com.google.android.material.navigation.NavigationView
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.motioz.R
import host.MediaStoreFake
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowListPopupWindow
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class MediaBrowserActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * GregorianCalendar months start at zero, so 6 is July; the two days are two days apart, both
     * at noon.
     */
    private val day1 = GregorianCalendar(2026, 6, 1, 12, 0).timeInMillis
    private val day2 = GregorianCalendar(2026, 6, 3, 12, 0).timeInMillis
    private lateinit var images: List<Uri>
    /**
     * The test expects the Camera bucket to be identified by the String hash of its name.
     */
    private val bucketId = "Camera".hashCode().toString()

    /** Three photos of one day and two videos of a later one, all in the "Camera" album. */
    @Before
    fun fillMediaStore() {
        MediaStoreFake.install()
        // The images are one, two and three minutes after day1, so img3 is the newest of them and
        // carries the description "Photo 3".
        images = (1..3).map { MediaStoreFake.addImage("img$it.png", "Camera", day1 + it * 60_000L, description = "Photo $it") }
        MediaStoreFake.addVideo("clip1.mp4", "Camera", day2, "V001", 20_000_000)
        MediaStoreFake.addVideo("clip2.mp4", "Camera", day2 + 60_000L, "V002", 30_000_000)
    }

    /**
     * Grants both storage permissions; the last test leaves them out on purpose.
     */
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Test
    fun albumsCountTheBucketTimelineDatesTheItemsAndAPickGoesBackToTheCaller() {
        grant()
        // The mode is a stored preference, so it is set before launch to start in album view.
        AppPreferences.mediaBrowserMode = AppPreferences.MediaBrowserMode.ALBUMS
        val activity = Robolectric.buildActivity(MediaBrowserActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.mediabrowser_list)
        waitUntil { list.adapter != null }
        assertEquals("Albums", activity.findViewById<TextView>(R.id.mediabrowser_title).text)
        assertEquals(2, list.adapter!!.itemCount)
        val album = row(list, 0)
        assertEquals("Camera", album.findViewById<TextView>(R.id.albumTitle).text)
        // The count "5" covers all three images and both videos in Camera.
        assertEquals("5", album.findViewById<TextView>(R.id.albumInfo).text)

        // opening the album starts a browser of that bucket, whose pick is handed on
        album.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(2, started.requestCode)
        assertEquals(bucketId, started.intent.getStringExtra("bucketId"))
        assertEquals("Camera", started.intent.getStringExtra("bucketName"))
        // This simulates the bucket browser returning a pick; the activity hands the same extras
        // to its own caller and finishes.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("selectedUri", images[0]).putExtra("mediaType", "IMAGE"))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(images[0], shadowOf(activity).resultIntent.getParcelableExtra<Uri>("selectedUri"))
        assertEquals("IMAGE", shadowOf(activity).resultIntent.getStringExtra("mediaType"))
        assertTrue(activity.isFinishing)

        // the timeline, chosen in the drawer, is kept for the next browser
        val albums = list.adapter
        activity.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.mediabrowser_timeline, 0)
        // The drawer action swaps in a new adapter, so the test waits until it is no longer the
        // album adapter.
        waitUntil { list.adapter !== albums }
        assertEquals(AppPreferences.MediaBrowserMode.TIMELINE, AppPreferences.mediaBrowserMode)
        val date = DateFormat.getDateInstance(DateFormat.LONG)
        // Seven rows: a day2 heading with the two videos, then a day1 heading with the three
        // images. Only the heading rows have a headingDate view.
        assertEquals(listOf(date.format(Date(day2)), null, null, date.format(Date(day1)), null, null, null),
            (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView?>(R.id.headingDate)?.text?.toString() })
    }

    @Test
    fun aBucketListsItsItemsShowsAnItemsSizeAndReturnsThePickedImage() {
        grant()
        val intent = Intent(app, MediaBrowserActivity::class.java).putExtra("bucketId", bucketId).putExtra("bucketName", "Camera")
        val activity = Robolectric.buildActivity(MediaBrowserActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.mediabrowser_list)
        waitUntil { list.adapter != null }
        assertEquals("Camera", activity.findViewById<TextView>(R.id.mediabrowser_title).text)
        // newest first: the two videos, then img3, img2, img1
        assertEquals(5, list.adapter!!.itemCount)
        // Row 3 is img2: the videos take rows 0 and 1 and img3 row 2, which makes it images[1].
        row(list, 3).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<ViewPager>(R.id.mediabrowser_pager).visibility)

        activity.findViewById<View>(R.id.mediabrowser_info).performClick()
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString()
        // its own description and size
        assertTrue(message, message.startsWith("Photo 2\n64 x 48 (" + formatByteSize(File(app.cacheDir, "img2.png").length()) + ")"))

        // The pager can create several detail fragments, so the one whose infoUri is img2 is
        // picked by its arguments.
        waitUntil { activity.supportFragmentManager.fragments.any { it is MediaDetailFragment && it.view != null } }
        val detail = activity.supportFragmentManager.fragments.filterIsInstance<MediaDetailFragment>()
            .first { it.requireArguments().get("infoUri") == images[1] }
        detail.requireView().findViewById<View>(R.id.imageConfirmButton).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(images[1], shadowOf(activity).resultIntent.getParcelableExtra<Uri>("selectedUri"))
        assertEquals("IMAGE", shadowOf(activity).resultIntent.getStringExtra("mediaType"))
    }

    @Test
    fun theInfoButtonOnAnAlbumsFirstItemShowsThatItem() {
        grant()
        // The Trip album holds only this photo, so it is that album's first item.
        MediaStoreFake.addImage("trip.png", "Trip", day2, description = "Trip photo")
        val photo = "Trip photo\n64 x 48 (" + formatByteSize(File(app.cacheDir, "trip.png").length()) + ")"
        // a photo first in one album, then a clip (clip2, the newest) first in another
        for ((album, info) in listOf("Trip" to photo, "Camera" to "\n640 x 360 (")) {
            val intent = Intent(app, MediaBrowserActivity::class.java).putExtra("bucketId", album.hashCode().toString()).putExtra("bucketName", album)
            val activity = Robolectric.buildActivity(MediaBrowserActivity::class.java, intent).setup().get()
            val list = activity.findViewById<RecyclerView>(R.id.mediabrowser_list)
            waitUntil { list.adapter != null }
            row(list, 0).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            activity.findViewById<View>(R.id.mediabrowser_info).performClick()
            val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString()
            assertTrue(message, message.startsWith(info))
        }
    }

    @Test
    fun theTitlesDropdownOffersTheAlbumsAsTallAsTheListAndOpensThePickedOne() {
        grant()
        AppPreferences.mediaBrowserMode = AppPreferences.MediaBrowserMode.ALBUMS
        val activity = Robolectric.buildActivity(MediaBrowserActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.mediabrowser_list)
        waitUntil { list.adapter != null }
        activity.findViewById<View>(R.id.dropdownLayout).performClick()
        val popup = ShadowListPopupWindow.getLatestListPopupWindow()
        assertTrue(popup.isShowing)
        assertTrue(list.height > 0)
        // The popup is as tall as the list under it, and it lists two album rows.
        assertEquals(list.height, popup.height)
        assertEquals(2, popup.listView!!.adapter.count)

        val rows = popup.listView!!
        // Clicking the first row opens the Camera bucket browser and dismisses the popup.
        rows.performItemClick(rows.adapter.getView(0, null, rows), 0, 0)
        assertEquals(bucketId, shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("bucketId"))
        assertFalse(popup.isShowing)
        // the dismissal closed the dropdown, so the next click opens it again
        activity.findViewById<View>(R.id.dropdownLayout).performClick()
        assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().isShowing)
    }

    @Test
    fun withoutStoragePermissionItOffersToAskForIt() {
        // Without granted permissions the empty view and retry button show and the list stays
        // invisible; retry asks for READ_EXTERNAL_STORAGE with request code 1.
        val activity = Robolectric.buildActivity(MediaBrowserActivity::class.java).setup().get()
        waitUntil { activity.findViewById<View>(R.id.mediabrowser_empty).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mediabrowser_retry).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.mediabrowser_list).visibility)
        activity.findViewById<View>(R.id.mediabrowser_retry).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertTrue(Manifest.permission.READ_EXTERNAL_STORAGE in request.requestedPermissions)
    }
}
