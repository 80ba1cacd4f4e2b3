/*
 * Opens an editor on a scene whose image file no longer exists and checks it is relinked to a
 * media store row with the same file name. The check covers top-level and nested elements, both in
 * memory and in the saved project file, and confirms the relink is not an undo step. A second case
 * checks that relink returns its input untouched when storage permission is missing.
 */
package app.export

import android.Manifest
import android.net.Uri
import android.provider.MediaStore
import com.prinovo.app.motion.scene.FillType
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneElementType
import app.core.ProjectFiles
import com.prinovo.app.motion.scene.serializer.serializeScene
import com.prinovo.app.motion.scene.serializer.unserializeScene
import host.MediaStoreFake
import host.openEditor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SceneMediaRelinkerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The label carries the file name that relinking matches on.
     */
    private fun image(id: Long, label: String, uri: Uri) =
        SceneElement(SceneElementType.Shape, 0, 1000, id, label = label, fillImage = uri, fillType = FillType.MEDIA)

    @Test
    fun aProjectWhoseImageMovedIsRelinkedByNameWhenItOpensAndSaved() {
        // Both storage permissions are granted here. The second test grants none, which is what it
        // exercises.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        MediaStoreFake.install()
        // The one store row named beach.jpg, id 42, at a different path.
        MediaStoreFake.addRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 42, "image/jpeg", "beach.jpg", "/sdcard/Moved/beach.jpg")
        // Never created, so this URI points at a missing file.
        val moved = Uri.fromFile(File(app.cacheDir, "gone/beach.jpg"))
        // Written so it exists, and so it must not be relinked.
        val kept = Uri.fromFile(File(app.cacheDir, "here.jpg").apply { writeText("x") })
        // Two nested elements with the missing image show that relinking descends into nested
        // scenes.
        val inner = Scene(width = 100, height = 100, elements = listOf(image(3, "beach.jpg", moved), image(5, "beach.jpg", moved)))
        val scene = Scene(width = 100, height = 100, elements = listOf(
            image(1, "beach.jpg", moved),
            image(2, "here.jpg", kept),
            SceneElement(SceneElementType.Scene, 0, 1000, 4, nestedScene = inner)))

        val activity = openEditor("55555555-0000-0000-0000-000000000081", serializeScene(scene))

        // The store row's URI: the images table URI with the id appended.
        val found = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/42")
        // The same checks run on the open scene and on what was saved to disk.
        for (relinked in listOf(activity.sceneHolder.scene, unserializeScene(ProjectFiles.projectFile(app, activity.projectID).readText()))) {
            assertEquals(found, relinked.elements[0].fillImage)
            assertEquals(kept, relinked.elements[1].fillImage)
            assertEquals(listOf(found, found), relinked.elements[2].nestedScene.elements.map { it.fillImage })
        }
        // Relinking on open leaves nothing to undo.
        assertFalse(activity.undoManager.canUndo)
    }

    @Test
    fun withoutStoragePermissionTheSceneStaysAsItIs() {
        val scene = Scene(width = 100, height = 100, elements = listOf(image(1, "beach.jpg", Uri.parse("file:///nowhere/beach.jpg"))))
        // assertSame requires the very same instance back, not an equal copy.
        assertSame(scene, relink(scene, app))
    }
}
