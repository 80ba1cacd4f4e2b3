/*
 * Holds one layer's clip on the timeline. Each bind gives the item view new layout params from the
 * element's start and end times, which the timeline layout manager uses to place it. The same bind
 * fills the label, colour bar, keyframe strip and per-second video frames. KeyframeStripView draws
 * the keyframes as dots. The touch listener reaches the strip through KeyframeEditorHost to
 * highlight the keyframe being dragged, and must invalidate it afterwards.
 */
package app.preview.gesture

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.videothumb.loadVideoThumb
import com.prinovo.app.motion.activities.edit.widgets.TimelineLayoutManager.TimelineLayoutParams
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneThumbnailMaker
import com.prinovo.app.motion.scene.toInt
import com.prinovo.motioz.R

/** What the timeline touch listener draws the dragged keyframe on. */
interface KeyframeEditorHost {
    val keyframeEditor: KeyframeStripView
    /**
     * Returns the same strip as keyframeEditor unless an implementer overrides it.
     */
    val keyframeView: KeyframeStripView get() = keyframeEditor
}

/** The clip of one layer on the timeline: its label, its keyframes and its two grips. */
class TimelineItemHolder(view: View) : BaseElementHolder(view), KeyframeEditorHost {
    /**
     * Looked up once at construction. The non-null type makes construction throw if the layout has
     * no keyframeStrip.
     */
    override val keyframeEditor: KeyframeStripView = view.findViewById(R.id.keyframeStrip)
    override val viewType = TimelineLayoutParams.ViewType.ITEM
    /**
     * Stays -1 until the first bind. timelinePosition reports this value.
     */
    private var boundPosition = -1
    /** The layer bound last. */
    var element: SceneElement? = null
        private set
    val type get() = viewType

    override fun bindElement(scene: Scene, element: SceneElement, position: Int, thumbnailMaker: SceneThumbnailMaker?,
                             keyframeTimes: List<Float>?, selectedKeyableProperty: Int, selected: Boolean) {
        boundPosition = position
        this.element = element
        // The clip's placement and width come from these times, so they are rebuilt on every bind
        // of a recycled holder.
        itemView.layoutParams = TimelineLayoutParams(element.startTime, element.endTime).apply {
            this.position = position
            viewType = TimelineLayoutParams.ViewType.ITEM
        }
        itemView.findViewById<TextView>(R.id.clipLabel).text = element.label
        itemView.findViewById<View>(R.id.clipColor).setBackgroundColor(element.tag.colors.primary.toInt())
        // A null list becomes empty, so the strip draws no dots. Changing the field does not
        // redraw, hence the invalidate.
        keyframeEditor.keyframeTimes = keyframeTimes.orEmpty()
        keyframeEditor.invalidate()
        bindVideoThumbs(element)
    }

    /** A video's frames along its clip, one for each second of it. */
    private fun bindVideoThumbs(element: SceneElement) {
        val thumbs = itemView.findViewById<LinearLayout>(R.id.clipThumbs)
        // Holders are recycled, so frames from the previously bound element are cleared first.
        thumbs.removeAllViews()
        // Elements without a video keep the container empty.
        val video = element.fillVideo ?: return
        // One frame per started second. A 2500 ms clip gives (2500 + 999) / 1000 = 3, and a
        // zero-length clip gives none.
        for (second in 0 until (element.endTime - element.startTime + 999) / 1000) {
            val frame = ImageView(itemView.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            // Zero width with weight 1 gives every frame an equal share, so a partial last second
            // gets a full share.
            thumbs.addView(frame, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            // The source time scales with speedFactor. At speed 2, second 1 reads inTime + 2000
            // ms.
            loadVideoThumb(itemView.context, video, element.inTime + (second * 1000 * element.speedFactor).toInt(), frame::setImageBitmap)
        }
    }

    override val timelinePosition: Int
        get() = boundPosition
}

/** Marks the keyframes of a clip at their fractions of its width; the one being dragged stands out. */
class KeyframeStripView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Fractions of the clip, where 0 is the left edge and 1 the right. Setting the list does not
     * redraw the strip.
     */
    var keyframeTimes: List<Float> = emptyList()
    /**
     * When null, no keyframe is highlighted.
     */
    private var editKeyframe: Float? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val editPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFD43B.toInt() }

    /**
     * Does not redraw. The caller invalidates afterwards, as the touch listener does on release.
     */
    fun setEditKeyframe(time: Float?) {
        editKeyframe = time
    }

    override fun onDraw(canvas: Canvas) {
        // The radius is a quarter of the height, so each dot spans half the strip's height.
        val r = height / 4f
        // x = paddingLeft + t * content width. Width 200 with 10 px padding on each side puts t =
        // 0.5 at x = 100.
        for (t in keyframeTimes) canvas.drawCircle(paddingLeft + t * (width - paddingLeft - paddingRight), height / 2f, r, paint)
        // Drawn last and 1.3 times larger, so the edited keyframe covers any dot at the same time.
        editKeyframe?.let { canvas.drawCircle(paddingLeft + it * (width - paddingLeft - paddingRight), height / 2f, r * 1.3f, editPaint) }
    }
}
