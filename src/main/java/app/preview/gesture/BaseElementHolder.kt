/*
 * Defines what every timeline row holder must provide. Its bind call receives the scene, the
 * element, the row position, an optional thumbnail maker, keyframe times, the selected keyable
 * property and the selection flag, and the holder also reports its view type and its timeline
 * position.
 */
package app.preview.gesture

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.app.motion.activities.edit.widgets.TimelineLayoutManager.TimelineLayoutParams
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneThumbnailMaker

abstract class BaseElementHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bindElement(scene: Scene, element: SceneElement, position: Int,
                             thumbnailMaker: SceneThumbnailMaker? = null,
                             keyframeTimes: List<Float>?, selectedKeyableProperty: Int, selected: Boolean)

    abstract val viewType: TimelineLayoutParams.ViewType

    abstract val timelinePosition: Int
}
