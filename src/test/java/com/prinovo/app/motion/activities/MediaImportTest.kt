/*
 * Drives the editor's add-media button through Robolectric. The click is expected to start
 * MediaBrowserActivity for a result, and the test then hands results back through the activity's
 * shadow. The first test returns a picked image and a five-second video straight as that result:
 * the image becomes a media layer that can be undone, and the video is refused with a dialog. The
 * second test builds the browser screens themselves from the started intents and walks from the
 * samples album to one sample's detail view. It then relays each screen's result back up the chain
 * until the editor holds the sample's layer.
 */
package com.prinovo.app.motion.activities

import host.waitUntil
import host.openEditor
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.prinovo.app.motion.scene.FillType
import com.prinovo.motioz.R
import host.MediaStoreFake
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import android.Manifest
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.app.motion.scene.missingMedia
import android.net.Uri
import app.features.MediaDetailFragment
import host.row
import org.robolectric.Robolectric

@RunWith(RobolectricTestRunner::class)
class MediaImportTest {

    @Test
    fun thePickedImageBecomesANewLayerAndAShortVideoIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        // The store is installed before any media is added and before the editor opens, so the
        // picks below resolve against its entries.
        MediaStoreFake.install()
        val image = MediaStoreFake.addImage("photo.png", "Camera", 0, 640, 480)
        val short = MediaStoreFake.addVideo("short.mp4", "Camera", 0, "V005", 5_000_000)
        val activity = openEditor("p2", "<scene formatVersion=\"105\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"8000\">\n" +
            "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n</scene>")

        activity.findViewById<View>(R.id.addMediaButton).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaBrowserActivity::class.java.name, started.intent.component!!.className)
        // The editor is expected to use request code 11 for the media browser; both results below
        // are delivered against this same started request.
        assertEquals(11, started.requestCode)
        // The scene's fphs of 3000 is expected to reach the browser as a projectFPS of 30.
        assertEquals(30, started.intent.getIntExtra("projectFPS", 0))

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("selectedUri", image).putExtra("mediaType", "IMAGE"))
        // The layer appears after the result is handled, so the test waits for the count to grow
        // from the one Box shape to two.
        waitUntil { activity.sceneHolder.scene.elements.size == 2 }
        val layer = activity.sceneHolder.scene.elements[1]
        // The new layer takes id 2, the next after the Box's id 1, and is expected to run from 0
        // to 5000 even though the scene lasts 8000.
        assertEquals(listOf(image, FillType.MEDIA, 2L, 0, 5000), listOf(layer.fillImage, layer.fillType, layer.id, layer.startTime, layer.endTime))
        // The import must leave an undoable step behind.
        assertTrue(activity.undoManager.canUndo)

        // 5_000_000 falls well below the 15_000_000 that MediaInfoCollectorTest shows as the
        // shortest accepted video.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("selectedUri", short).putExtra("mediaType", "VIDEO"))
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.media_too_short), shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message)
        // The refusal leaves the scene with the two elements it already had.
        assertEquals(2, activity.sceneHolder.scene.elements.size)
    }

    @Test
    fun aSamplePickedInTheMediaBrowserBecomesALayer() {
        val app = RuntimeEnvironment.getApplication()
        MediaStoreFake.install()
        // Both storage permissions are granted before any browser screen is built; the first test
        // never builds one.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = openEditor("p4", "<scene formatVersion=\"105\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"8000\">\n</scene>")

        activity.findViewById<View>(R.id.addMediaButton).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The browser is built from the intent the editor started, so it receives the extras the
        // editor sent.
        val browser = Robolectric.buildActivity(MediaBrowserActivity::class.java, started.intent).setup().get()
        val albums = browser.findViewById<RecyclerView>(R.id.mediabrowser_list)
        waitUntil { albums.adapter != null }
        // The samples are an album of their own, two images in four sizes each, marked as demo media
        val album = row(albums, 0)
        assertEquals("Samples 8 (DEMO)", "${album.findViewById<TextView>(R.id.albumTitle).text} ${album.findViewById<TextView>(R.id.albumInfo).text}")
        // Tapping the album is expected to start a second MediaBrowserActivity for a result,
        // listing the album's items.
        album.performClick()
        val opened = shadowOf(browser).nextStartedActivityForResult
        val samples = Robolectric.buildActivity(MediaBrowserActivity::class.java, opened.intent).setup().get()
        val items = samples.findViewById<RecyclerView>(R.id.mediabrowser_list)
        waitUntil { items.adapter != null }
        // The row is found by its display name rather than a fixed position, so the sample's place
        // in the album does not matter.
        val sky = (0 until items.adapter!!.itemCount).first { row(items, it).findViewById<TextView>(R.id.displayName).text == "Sky (16:9)" }
        row(items, sky).performClick()
        val uri = Uri.parse("sample:sky?w=1920&h=1080")
        // The lookup runs afresh on each call because the fragment is added after the tap. It
        // matches only a fragment that has a view and carries the tapped sample's URI as its
        // infoUri.
        fun detail() = samples.supportFragmentManager.fragments.filterIsInstance<MediaDetailFragment>().firstOrNull { it.view != null && it.requireArguments().get("infoUri") == uri }
        waitUntil { detail() != null }
        detail()!!.requireView().findViewById<View>(R.id.imageConfirmButton).performClick()
        // The samples screen's result goes to the outer browser, which is expected to set its own
        // result from it.
        shadowOf(browser).receiveResult(opened.intent, shadowOf(samples).resultCode, shadowOf(samples).resultIntent)
        // (both browsers' requests match one intent filter, which the shadow keeps one request code for)
        shadowOf(activity).callOnActivityResult(started.requestCode, shadowOf(browser).resultCode, shadowOf(browser).resultIntent)

        // The editor started with no elements, so any element here is the imported sample.
        waitUntil("the sample's layer") { activity.sceneHolder.scene.elements.isNotEmpty() }
        val layer = activity.sceneHolder.scene.elements.single()
        // The layer keeps the sample URI as its media fill and is not flagged as missing media.
        assertEquals(listOf(uri, FillType.MEDIA, false), listOf(layer.fillImage, layer.fillType, layer.missingMedia))
    }
}
