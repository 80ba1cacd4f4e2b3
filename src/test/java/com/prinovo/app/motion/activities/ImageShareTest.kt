/*
 * Shares an editor scene as a PNG image and checks the codec test that runs on the first export.
 * The test opens a 64 x 36 scene, picks the first entry of the share popup, and polls for the
 * chooser intent. It then checks the wrapped send intent, the written file and the codec limits
 * stored in AppPreferences.
 */
package com.prinovo.app.motion.activities

import host.openEditor
import android.content.Intent
import android.os.Looper
import android.view.View
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.motioz.R
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowListPopupWindow

@RunWith(RobolectricTestRunner::class)
class ImageShareTest {
    @Test
    fun shareAsImageRunsTheCodecTestWritesAPngAndOffersTheShareIntent() {
        val id = "55555555-0000-0000-0000-000000000012"
        val activity = openEditor(id, "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Card\" type=\"scene\" width=\"64\" height=\"36\" fphs=\"3000\" totalTime=\"2000\">\n" +
            "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n" +
            "</scene>")

        // Zero here means the codec test has not yet run, which makes this export the first one.
        assertEquals(0, AppPreferences.maxLayers720)
        activity.findViewById<View>(R.id.shareButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Item 0 of the share popup is the share-as-image action.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0)
        var chooser: Intent? = null
        val end = System.currentTimeMillis() + 60_000
        // The export and codec test run in the background, so the loop idles the main looper and
        // checks for a started activity every 20 ms, for up to 60 s.
        while (chooser == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            chooser = shadowOf(activity).nextStartedActivity
        }
        // A chooser carries the real send intent in EXTRA_INTENT.
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        // The PNG is named after the scene title and placed under cache/share.
        val shared = activity.cacheDir.resolve("share").resolve("Card.png")
        // A width of 64 matches the scene's own width, so the image was rendered at scene size.
        assertEquals(64, ImageIO.read(shared).width)
        // The first export ran the codec test: every encoder the test runs at once kept up, at every height
        with(AppPreferences) { assertEquals(listOf(4, 4, 4, 4, 2160, 2160), listOf(maxLayers720, maxLayers1080, maxLayers1440, maxLayers2160, maxRes, maxResWithVideo)) }
    }
}
