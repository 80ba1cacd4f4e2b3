/*
 * Reads a project's scene file by id and returns the media info map from the unserialized scene.
 * It returns null when there is no activity, when the path is not a regular file, or when parsing
 * throws MalformedSceneException. Other exceptions, such as read errors, propagate.
 */
package app.motion.ui

import android.net.Uri
import app.core.ProjectFiles
import com.prinovo.app.motion.scene.MediaUriInfo
import com.prinovo.app.motion.scene.serializer.MalformedSceneException
import com.prinovo.app.motion.scene.serializer.unserializeScene

class SceneMediaLoader(private val contract: ExportListContract) : (String) -> Map<Uri, MediaUriInfo>?
{
    override fun invoke(id:String) :Map<Uri, MediaUriInfo>?
    {

        try {
            val sceneText = contract.activity?.let {
                ProjectFiles.projectFile(it, id).takeIf { f -> f.isFile }?.readText()
            }
            return sceneText?.let { unserializeScene(it) }?.mediaInfo
        } catch (e: MalformedSceneException) {
            return null
        }
    }
}
