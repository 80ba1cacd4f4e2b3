/*
 * Binds one scene element to a header row of the timeline. Binding sets layout params from the
 * element's start and end times, paints the tag colour bar, then fills the thumbnail. Missing
 * media, audio, null objects and cameras get fixed icons. Other elements first try the shared
 * ThumbnailCache, keyed by element, and otherwise request an async render. Every async callback
 * writes to the cache and the view only while currentElement is still the same object, so a late
 * result for an earlier binding is dropped.
 */
package app.preview.gesture

import android.view.View
import android.widget.ImageView
import com.prinovo.motioz.R.id as ViewIds
import com.prinovo.app.motion.activities.edit.widgets.TimelineLayoutManager.TimelineLayoutParams
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneElementType
import com.prinovo.app.motion.scene.SceneThumbnailMaker
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.boundsAtTime
import com.prinovo.app.motion.scene.missingMedia
import com.prinovo.app.motion.scene.toInt
import com.prinovo.app.motion.scene.translatedBy
import com.prinovo.app.motion.scene.asKeyable
import com.prinovo.app.motion.scene.scaledBy
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.makeThumbnailAsync
import com.prinovo.motioz.R
import kotlin.math.roundToInt

class ElementThumbnailHolder(view: View) : BaseElementHolder(view) {
    // store currently bound element for validation when async thumbnail completes
    private var currentElement: com.prinovo.app.motion.scene.SceneElement? = null
    val thumbnailView = view.findViewById<ImageView>(ViewIds.elementThumbnail)
    private val colorBar = view.findViewById<View>(ViewIds.elementTagColor)
    override val viewType = TimelineLayoutParams.ViewType.HEADER

    /**
     * Holds -1 until the first bind; it is compared with element.id to decide whether the old
     * bitmap must be cleared.
     */
    private var boundId: Long = -1L

    /**
     * Backs timelinePosition, so it reads -1 before any bind.
     */
    private var boundPosition = -1

    override fun bindElement(
        scene: Scene,
        element: SceneElement,
        position: Int,
        thumbnailMaker: SceneThumbnailMaker?,
        keyframeTimes: List<Float>?,
        selectedKeyableProperty: Int,
        selected: Boolean
    ) {
        boundPosition = position

        // New params are built on each bind so the layout manager places the row by this element's
        // time range and position.
        itemView.layoutParams = TimelineLayoutParams(element.startTime, element.endTime).apply {
            this.position = position
            viewType = TimelineLayoutParams.ViewType.HEADER
        }

        colorBar.setBackgroundColor(element.tag.colors.primary.toInt())

        // The image is cleared only when the element id changes. Rebinding the same element keeps
        // its picture until a new one arrives, and a different element never briefly shows the
        // previous element's bitmap.
        if (boundId != element.id) {
            thumbnailView.setImageBitmap(null)
        }
        boundId = element.id


        // Reset on every bind because the icon branches switch to CENTER_INSIDE, and a recycled
        // view would otherwise keep that setting.
        thumbnailView.scaleType = ImageView.ScaleType.FIT_CENTER
        currentElement = element
        if (element.missingMedia) {
            // show a placeholder when referenced media is missing
            thumbnailView.setImageResource(R.drawable.ic_none)
            thumbnailView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        } else if (element.type == com.prinovo.app.motion.scene.SceneElementType.Audio) {
            thumbnailView.setImageResource(R.drawable.ac_ic_track_music)
            thumbnailView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        } else if (element.type == com.prinovo.app.motion.scene.SceneElementType.NullObject) {
            thumbnailView.setImageResource(R.drawable.ic_null_sm)
            thumbnailView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        } else if (element.type == com.prinovo.app.motion.scene.SceneElementType.Camera) {
            thumbnailView.setImageResource(R.drawable.ic_camera_outline_sm)
            thumbnailView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        } else {
            // Try a quick cached bitmap first, then request async if not present.
            val cached = synchronized(ThumbnailCache.cache) { ThumbnailCache.cache[element] }
            if (cached != null) {
                thumbnailView.setImageBitmap(cached)
            } else {
                // The "element" setting renders the element alone, framed by its own bounds; any
                // other value renders it from the full scene.
                if (AppPreferences.thumbBounds == "element") {
                    // Build a scene holding only this element, centred on and sized to its own bounds
                    val innerDepths = if (element.type == SceneElementType.Scene && element.nestedScene.thumbnailTime >= 0) {
                        element.nestedScene.thumbnailTime
                    } else null
                        val bigDepth = 1000 + (innerDepths ?: 0)
                        // Samples the transform once at 0.3f with opacity forced to 1, then makes
                        // it keyable again, so the copy is static and fully opaque.
                        val resetTransform = element.transform.valueAtTime(0.3f).copy(opacity = 1.0f).asKeyable()
        // Keep only shader-group effects without scripts for element-only bounds measurement
        val baseEffects = element.visualEffects.filter { (_, ref) ->
            val eff = com.prinovo.app.motion.scene.visualeffect.visualEffectById(ref.id)
            eff != null && eff.shaderGroups.isNotEmpty() && eff.scripts.isEmpty()
        }
        // The copy runs from 0 to bigDepth and is unhidden, so it can be measured at 0.5f whatever
        // its real timing or visibility.
        val elem1 = element.copy(startTime = 0, endTime = bigDepth, transform = resetTransform, visualEffects = baseEffects, hidden = false)
                    val bPrev = elem1.boundsAtTime(scene, 0.5f, 15, 30)
                    // Shifts the element so its bounds centre lands at (width/2, height/2). For
                    // example, 200x100 bounds centred at (500,300) move by (-400,-250) to a centre
                    // of (100,50), which fills a 200x100 frame.
                    val centered = elem1.copy(transform = elem1.transform.translatedBy(
                        (bPrev.width / 2) - bPrev.cx, (bPrev.height / 2) - bPrev.cy
                    ))
                    // Measured again after the shift; this size becomes the dimensions of the
                    // thumbnail scene.
                    val bCenter = centered.boundsAtTime(scene, 0.5f, 15, 30)
                    // A transparent scene exactly the size of the measured bounds, holding only
                    // the centred element scaled by 0.8.
                    val vScene = Scene(
                        width = bCenter.width.roundToInt(),
                        height = bCenter.height.roundToInt(),
                        previewWidth = bCenter.width.roundToInt(),
                        previewHeight = bCenter.height.roundToInt(),
                        elements = listOf(centered.copy(transform = centered.transform.scaledBy(0.8f, 0.8f))),
                        background = SolidColor.TRANSPARENT
                    )
                    // With a null thumbnailMaker no render is requested, and the view keeps
                    // whatever it showed after the clearing step.
                    thumbnailMaker?.makeThumbnailAsync(vScene, thumbnailTime = innerDepths) { bmp ->
                        if (currentElement === element) {
                            synchronized(ThumbnailCache.cache) { ThumbnailCache.cache[element] = bmp }
                            thumbnailView.setImageBitmap(bmp)
                        }
                    }
                } else {
                    // Scene-based thumbnail (rendered by SceneThumbnailMaker)
                    thumbnailMaker?.makeThumbnailAsync(scene, elementId = element.id) { bmp ->
                        if (currentElement === element) {
                            synchronized(ThumbnailCache.cache) { ThumbnailCache.cache[element] = bmp }
                            thumbnailView.setImageBitmap(bmp)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the position from the last bind, or -1 if the holder was never bound.
     */
    override val timelinePosition: Int
        get() = boundPosition
}
