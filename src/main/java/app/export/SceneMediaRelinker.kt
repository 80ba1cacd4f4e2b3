/*
 * Repairs scene elements whose media fill points to a missing file by finding a MediaStore video
 * or image whose display name equals the element's label and pointing the fill at that entry's
 * content URI. Both public entry points delegate to relinkScene, which checks top-level elements
 * first and then walks nested scenes through a work list of parent chains. Each fixed element is
 * rebuilt up through its parents, and an identity map keeps the newest copy of each element so
 * that several fixes under one parent build on each other. The rebuilt top-level elements are
 * finally applied to the root scene.
 */
package app.export

import android.content.Context
import android.provider.MediaStore
import app.core.ContextProvider
import app.core.FileState
import app.core.fileExists
import app.net.hasStoragePermissions
import app.net.logInfo
import app.net.pop
import com.prinovo.app.motion.scene.FillType
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneHolder
import com.prinovo.app.motion.scene.copyUpdatingElement
import com.prinovo.app.motion.scene.copyUpdatingElements
import java.util.IdentityHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs submitted tasks one at a time, in submission order, on a single worker thread.
 */
val executor: ExecutorService = Executors.newSingleThreadExecutor()

/**
 * Returns the input scene itself when storage permissions are missing.
 */
fun relink(scene: Scene, context: Context): Scene {
    return relinkScene(scene, context)
}

/**
 * Never mutates its input; every change is made through data-class copies and a new Scene is
 * returned.
 */
private fun relinkScene(scene: Scene, context: Context): Scene {
    val resolver = ContextProvider(context)
    // Collects rebuilt top-level elements, possibly several versions of the same one, for the
    // final copyUpdatingElements call.
    val updatedElements = mutableListOf<SceneElement>()
    // Latest version of each changed element, keyed by the original element object.
    val currentElements = IdentityHashMap<SceneElement, SceneElement>()
    // Without storage permissions no existence checks or MediaStore queries are made and the scene
    // comes back unchanged.
    if (!context.hasStoragePermissions()) return scene
    // Each entry pairs the chain of parent elements, from the root down, with the nested scene
    // owned by the last of them.
    val nestedSceneAndParentElements = mutableListOf<Pair<List<SceneElement>, Scene>>()
    scene.elements.forEach { parentElement ->
        val previousParentElements = emptyList<SceneElement>()
        // Video is tried before image; an element with a non-null media video fill never reaches
        // the image branch, even when its video file exists.
        if (parentElement.type.hasFillVideo && parentElement.fillType == FillType.MEDIA && parentElement.fillVideo != null) {
            // Only NotExist triggers a lookup; any other FileState leaves the element as it is.
            if (resolver.fileExists(parentElement.fillVideo) == FileState.NotExist) {
                // look up a MediaStore entry with the same display name to find its current ID
                val projection = arrayOf(MediaStore.Video.Media._ID)
                // The label is bound as a selection argument, so the match is on the exact display
                // name.
                val selection = "${MediaStore.Video.Media.DISPLAY_NAME}=?"
                val selectionArgs = arrayOf(parentElement.label)
                // The cursor may be null; the safe call then skips the lookup, and use closes the
                // cursor when it is not null.
                val cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null)
                var replacementFileId: Long? = null
                // Only the first row is used; with no sort order, the row taken when several files
                // share the name is not defined.
                cursor?.use { c ->
                    if (c.moveToFirst()) {
                        replacementFileId = c.getLong(0)
                    }
                }
                // Logged even when nothing was found, in which case replacementId prints as null.
                logInfo(scene) { "Scene/fillVideo Not found: ${parentElement.fillVideo} (${parentElement.label}) replacementId=${replacementFileId}" }
                // With no match the element stays untouched and nothing is added to
                // updatedElements.
                replacementFileId?.let { fileId ->
                    // create the updated element and re-wrap it
                    val regeneratedElements = previousParentElements + parentElement.copy(
                        fillVideo = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(fileId.toString()).build(),
                    ).also { currentElements[parentElement] = it }
                    updatedElements.add(regeneratedElements.reduceRight { parent, child ->
                        parent.copy(nestedScene = parent.nestedScene.copyUpdatingElement(child))
                    })
                }
            }
        } else if (parentElement.type.hasFillImage && parentElement.fillType == FillType.MEDIA && parentElement.fillImage != null) {
            // Same lookup as the video branch, against the Images collection.
            if (resolver.fileExists(parentElement.fillImage) == FileState.NotExist) {
                // look up a MediaStore entry with the same display name to find its current ID
                val projection = arrayOf(MediaStore.Images.Media._ID)
                val selection = "${MediaStore.Images.Media.DISPLAY_NAME}=?"
                val selectionArgs = arrayOf(parentElement.label)
                val cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null)
                var replacementFileId: Long? = null
                cursor?.use { c ->
                    if (c.moveToFirst()) {
                        replacementFileId = c.getLong(0)
                    }
                }
                logInfo(scene) { "Scene/fillImage Not found: ${parentElement.fillImage} (${parentElement.label}) replacementId=${replacementFileId}" }
                replacementFileId?.let { fileId ->
                    // create the updated element and re-wrap it
                    val regeneratedElements = previousParentElements + parentElement.copy(
                        fillImage = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(fileId.toString()).build(),
                    ).also { currentElements[parentElement] = it }
                    updatedElements.add(regeneratedElements.reduceRight { parent, child ->
                        parent.copy(nestedScene = parent.nestedScene.copyUpdatingElement(child))
                    })
                }
            }
        }
        // Queued with the original element even if it was just relinked; the identity map lets
        // later rebuilds find the relinked copy.
        if (parentElement.type.hasNestedScene) {
            nestedSceneAndParentElements.add(listOf(parentElement) to parentElement.nestedScene)
        }
    }
    // walk the nested scenes, keeping the chain of parent elements for each
    while (true) {
        // The loop ends once pop yields null, that is, when no nested scenes are left to visit.
        val (parentElements, nestedScene) = nestedSceneAndParentElements.pop() ?: break
        nestedScene.elements.forEach { nestedElement ->
            if (nestedElement.type.hasFillVideo && nestedElement.fillType == FillType.MEDIA && nestedElement.fillVideo != null) {
                if (resolver.fileExists(nestedElement.fillVideo) == FileState.NotExist) {
                    // look up a MediaStore entry with the same display name to find its current ID
                    val projection = arrayOf(MediaStore.Video.Media._ID)
                    val selection = "${MediaStore.Video.Media.DISPLAY_NAME}=?"
                    val selectionArgs = arrayOf(nestedElement.label)
                    val cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null)
                    var replacementFileId: Long? = null
                    cursor?.use { c ->
                        if (c.moveToFirst()) {
                            replacementFileId = c.getLong(0)
                        }
                    }
                    logInfo(scene) { "Scene/fillVideo Not found: ${nestedElement.fillVideo} (${nestedElement.label}) replacementId=${replacementFileId}" }
                    replacementFileId?.let { fileId ->
                        // create the updated element and re-wrap it
                        val regeneratedElements = parentElements + nestedElement.copy(
                            fillVideo = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(fileId.toString()).build(),
                        ).also { currentElements[nestedElement] = it }
                        // Looking up the newest copy of each parent and storing the result keeps
                        // earlier fixes: a second fix under A builds on A', not on the original A.
                        updatedElements.add(regeneratedElements.reduceRight { parent, child ->
                            (currentElements[parent] ?: parent).let { it.copy(nestedScene = it.nestedScene.copyUpdatingElement(child)) }.also { currentElements[parent] = it }
                        })
                    }
                }
            } else if (nestedElement.type.hasFillImage && nestedElement.fillType == FillType.MEDIA && nestedElement.fillImage != null) {
                if (resolver.fileExists(nestedElement.fillImage) == FileState.NotExist) {
                    // look up a MediaStore entry with the same display name to find its current ID
                    val projection = arrayOf(MediaStore.Images.Media._ID)
                    val selection = "${MediaStore.Images.Media.DISPLAY_NAME}=?"
                    val selectionArgs = arrayOf(nestedElement.label)
                    val cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null)
                    var replacementFileId: Long? = null
                    cursor?.use { c ->
                        if (c.moveToFirst()) {
                            replacementFileId = c.getLong(0)
                        }
                    }
                    logInfo(scene) { "Scene/fillImage Not found: ${nestedElement.fillImage} (${nestedElement.label}) replacementId=${replacementFileId}" }
                    replacementFileId?.let { fileId ->
                        // create the updated element and re-wrap it
                        val regeneratedElements = parentElements + nestedElement.copy(
                            fillImage = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(fileId.toString()).build(),
                        ).also { currentElements[nestedElement] = it }
                        updatedElements.add(regeneratedElements.reduceRight { parent, child ->
                            (currentElements[parent] ?: parent).let { it.copy(nestedScene = it.nestedScene.copyUpdatingElement(child)) }.also { currentElements[parent] = it }
                        })
                    }
                }
            }
            // The chain is extended with the original element object, since the identity map is
            // keyed by original objects.
            if (nestedElement.type.hasNestedScene) {
                nestedSceneAndParentElements.add(
                    (parentElements + nestedElement) to nestedElement.nestedScene,
                )
            }
        }
    }
    // Applies the rebuilt top-level elements to the original root scene through
    // copyUpdatingElements.
    return scene.copyUpdatingElements(updatedElements)
}

/**
 * Unlike relink, this replaces the holder's rootScene in place, even when nothing was relinked.
 */
fun SceneHolder.relinkHolder(context: Context) {
    rootScene = relinkScene(rootScene, context)
}
