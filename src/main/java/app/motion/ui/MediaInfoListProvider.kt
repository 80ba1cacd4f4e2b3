/*
 * Loads the media map for each id in order through a new SceneMediaLoader. Ids whose scene is
 * missing, unreadable as a scene, or has no activity are dropped.
 */
package app.motion.ui

import android.net.Uri
import com.prinovo.app.motion.scene.MediaUriInfo

class MediaInfoListProvider(private val ids:Array<String>, private val contract: ExportListContract) : () -> List<Map<Uri,MediaUriInfo>>
{
    override fun invoke():List<Map<Uri,MediaUriInfo>>
    {
        return ids.asSequence().mapNotNull { SceneMediaLoader(contract).invoke(it) }.toList()
    }
}
