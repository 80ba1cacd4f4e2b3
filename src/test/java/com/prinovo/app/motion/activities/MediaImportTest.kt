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

@RunWith(RobolectricTestRunner::class)
class MediaImportTest {

    @Test
    fun thePickedImageBecomesANewLayerAndAShortVideoIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        MediaStoreFake.install()
        val image = MediaStoreFake.addImage("photo.png", "Camera", 0, 640, 480)
        val short = MediaStoreFake.addVideo("short.mp4", "Camera", 0, "V005", 5_000_000)
        val activity = openEditor("p2", "<scene formatVersion=\"105\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"8000\">\n" +
            "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n</scene>")

        activity.findViewById<View>(R.id.addMediaButton).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaBrowserActivity::class.java.name, started.intent.component!!.className)
        assertEquals(11, started.requestCode)
        assertEquals(30, started.intent.getIntExtra("projectFPS", 0))

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("selectedUri", image).putExtra("mediaType", "IMAGE"))
        waitUntil { activity.sceneHolder.scene.elements.size == 2 }
        val layer = activity.sceneHolder.scene.elements[1]
        assertEquals(listOf(image, FillType.MEDIA, 2L, 0, 5000), listOf(layer.fillImage, layer.fillType, layer.id, layer.startTime, layer.endTime))
        assertTrue(activity.undoManager.canUndo)

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("selectedUri", short).putExtra("mediaType", "VIDEO"))
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.media_too_short), shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message)
        assertEquals(2, activity.sceneHolder.scene.elements.size)
    }
}
