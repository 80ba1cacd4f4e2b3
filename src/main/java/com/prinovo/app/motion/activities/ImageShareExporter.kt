/*
 * Starts a PNG export of the activity's current scene and sends the outcome to the activity
 * through ShareResultHandler. The export runs with the activity's frame rate, its exporting and
 * share strings, and its fragment manager.
 */
package com.prinovo.app.motion.activities

import android.graphics.Bitmap
import com.prinovo.app.motion.scene.applyWatermarkRemovalTicket
import com.prinovo.app.motion.scene.exportParamsImage
import com.prinovo.motioz.R
import com.prinovo.app.motion.activities.exportFps
import com.prinovo.app.motion.activities.exportSceneWithDefaults

internal class ImageShareExporter(val index: Int, val activity: EditActivity, val removeWatermark: Boolean): Function0<Unit> {
    override inline fun invoke() {
        // The instance remembers the item index it was created for; if the activity has moved to
        // another item, the call does nothing.
        if (index != activity.currentIndex) return
        val p = with(activity.editor) {
            // With removeWatermark set, the image export parameters also pass through
            // applyWatermarkRemovalTicket for the same scene.
            if (removeWatermark) {
                scene.exportParamsImage(fps = exportFps(activity), quality = Bitmap.CompressFormat.PNG).applyWatermarkRemovalTicket(scene)
            } else {
                scene.exportParamsImage(fps = exportFps(activity), quality = Bitmap.CompressFormat.PNG)
            }
        }
        activity.exportSceneWithDefaults(activity.editor.scene, activity.scenePlayer, activity.projectID, p, "png", "image/png", activity.resources.getString(R.string.exporting), activity.resources.getString(R.string.share), ShareResultHandler(activity), fm = activity.supportFragmentManager, hasVoiceOverThumb = removeWatermark)
    }
}
