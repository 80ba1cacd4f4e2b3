/*
 * Produces a project's thumbnail as a function object run by BackgroundTask. It reads a previously
 * written file in thumbsDir when that file decodes, and otherwise renders the scene with the
 * adapter's thumbnailMaker and writes the result out. The file name combines projectId and
 * lastModified, so a new lastModified misses the old file and triggers a fresh render.
 */
package app.onboarding

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import app.export.ProjectInfo
import com.prinovo.app.motion.scene.SceneType
import com.prinovo.app.motion.scene.thumbTime
import com.prinovo.app.motion.scene.serializer.MalformedSceneException
import com.prinovo.app.motion.scene.serializer.unserializeScene
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

internal class ThumbnailLoader(
        private val thumbsDir: File,
        private val project: ProjectInfo,
        private val sceneFile: File,
        private val adapter: ProjectListAdapter
) : () -> Bitmap {
    override fun invoke(): Bitmap {
        // Must run before the file is opened for writing below, and does nothing when the
        // directory already exists.
        thumbsDir.mkdirs()
        val thumbFile = thumbsDir.resolve("${project.projectId}_${project.lastModified}.${if (project.type == SceneType.ELEMENT) "png" else "jpg"}")
        // decodeStream yields null for an unreadable file, which leads to regeneration and
        // overwrites that file.
        val cachedBitmap = if (thumbFile.exists()) FileInputStream(thumbFile).use { BitmapFactory.decodeStream(it) } else null
        if (cachedBitmap != null) {
            // A cached file that decodes is returned as stored and is never regenerated for the
            // same lastModified.
            return cachedBitmap
        } else {
            try {
                val sceneText = sceneFile.readText()
                val scene = unserializeScene(sceneText)
                val thumbTime = scene.thumbTime
                // The background is left out in quick-download mode, where onThumbnailLoaded draws
                // its own checkered backdrop behind the image.
                val bitmap = adapter.thumbnailMaker.makeThumbnail(scene, time = thumbTime, drawBackground = !adapter.quickDownload)
                FileOutputStream(thumbFile).use {
                    when (project.type) {
                        SceneType.SCENE -> bitmap.compress(Bitmap.CompressFormat.JPEG, 70, it)
                        // PNG is lossless and ignores the quality value; it matches the .png name
                        // chosen for ELEMENT above.
                        SceneType.ELEMENT -> bitmap.compress(Bitmap.CompressFormat.PNG, 80, it)
                    }
                }
                return bitmap
            } catch (ex: MalformedSceneException) {
                // Fall through to the placeholder bitmap
            }
            // A scene that fails to parse yields this 256x256 red placeholder, which is not
            // written to disk, so a later load parses again; other exceptions, such as read
            // failures, propagate to BackgroundTask.
            return Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).also {
                Canvas(it).drawColor(Color.RED)
            }
        }
    }
}
