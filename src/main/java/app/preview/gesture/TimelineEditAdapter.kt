/*
 * Shows one scene element as two rows: position 0 is the timeline row and position 1 is the
 * header, because the view type of each row is its position. Attaching subscribes to the
 * SceneHolder; every scene change looks the element up again by id and calls notifyDataSetChanged,
 * which rebinds both rows. The timeline row gathers keyframe times from the editing properties,
 * picks grip images by edit mode and installs a TimelineTouchListener, while the header's
 * visibility button writes a copy of the element back to the SceneHolder. ScaleElementAction turns
 * the drag times held by that listener into an updated element.
 */
package app.preview.gesture

import android.animation.TimeInterpolator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import app.core.forEachChild
import app.net.logDebug

import com.prinovo.app.motion.activities.edit.widgets.TimelineLayoutManager
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneHolder
import com.prinovo.app.motion.scene.SceneHolderState
import com.prinovo.app.motion.scene.SceneThumbnailMaker
import com.prinovo.app.motion.scene.copyAdjustingKeyframeTiming
import com.prinovo.app.motion.scene.elementById
import com.prinovo.app.motion.scene.getKeyframesIfKeyed
import com.prinovo.app.motion.scene.getMainCameraId
import com.prinovo.motioz.R
import com.prinovo.motioz.R.id as ViewIds
import com.google.firebase.analytics.FirebaseAnalytics

import com.prinovo.app.motion.lens.Lens as PropertyAccessor

/**
 * Shows the header row and the timeline row of a single scene element, and rebinds
 * whenever the SceneHolder reports a change.
 */
class TimelineEditAdapter(val sceneHolder: SceneHolder,
                          private val thumbnailMaker: SceneThumbnailMaker,
                          val elementId: Long,
                          private val getEditingKeyableProperties:     () -> List<PropertyAccessor<SceneElement, Keyable<*>>>,
                          private val getEditableKeyableProperties:     () -> List<PropertyAccessor<SceneElement, Keyable<*>>>,
                          private val getKeyablePropertiesSelected:     () -> Int)
    : RecyclerView.Adapter<BaseElementHolder>() {

        /**
         * Set in onAttachedToRecyclerView and cleared on detach; while it is null, bindItem
         * returns without binding.
         */
        private var recyclerView: RecyclerView? = null
    /**
     * The header is the row at position 1, since getItemViewType returns the position itself.
     */
    private val headerItemType = 1
    /**
     * The timeline row is position 0; onCreateViewHolder accepts only this value and
     * headerItemType.
     */
    private var itemType = 0
    /**
     * Stays null if the RecyclerView's layout manager is not a TimelineLayoutManager, and then
     * both bind methods return early.
     */
    private var layoutManager: TimelineLayoutManager? = null
    /**
     * Set on ACTION_DOWN on the visibility button and cleared on UP, CANCEL and at every bindItem.
     */
    private var touching = false
    val longPressTimeout = ViewConfiguration.getLongPressTimeout()
    private var lastTouchNanos = 0L
    /**
     * The nanosecond difference divided by 1,000,000 gives milliseconds: a touch 150 ms ago counts
     * as recent, one 250 ms ago does not.
     */
    val isRecentlyTouched: Boolean get() = touching || ((System.nanoTime() - lastTouchNanos) / 1000000L < 200)

    /**
     * Null when the scene has no element with elementId, in which case getItemCount is 0 and
     * nothing binds.
     */
    var element = elementById(sceneHolder.scene, elementId)
        private set

    /** True once a held touch on the clip has turned into a drag. */
    var isTouching = false

    init {
        // Stable ids let RecyclerView match the two rows to their old views when
        // notifyDataSetChanged is called.
        setHasStableIds(true)
    }

    override fun getItemViewType(position: Int): Int = position

    /**
     * Each row reports its own id, derived from the element's id and the row's position.
     */
    override fun getItemId(position: Int): Long {
        // Element 7 gives ids 14 and 15, so rows of elements with different ids never share an id.
        return elementId * 2 + position
    }

    override fun getItemCount(): Int {
        // Both rows exist only while the element is found.
        return if (element != null) 2 else 0
    }

    /**
     * Binds the timeline row from the current element, the editing properties and the selected
     * property, then replaces the row's touch listener.
     */
    private fun bindItem(holder: TimelineItemHolder, position: Int) {
        logDebug(this) { "TSEA:onBindViewHolder (IN) pos=$position v=${holder.itemView} layer=${holder.element} placement=${holder.type} holder=${holder} "}

        val layoutManager = layoutManager ?: return // May have detached
        val recyclerView = recyclerView ?: return // May have detached
        // The grip width is handed to the touch listener below.
        val gripPadding = holder.itemView.resources.getDimensionPixelSize(R.dimen.timelineGripWidth)

        val editKeyableProperties = getEditingKeyableProperties.invoke()
        val editableKeyableProperties = getEditableKeyableProperties.invoke()

        // Properties that are not keyed add no times; the rest add the time of each keyframe.
        val editKeyframeTimes =
            editKeyableProperties
                .flatMap { it.get(element!!)?.getKeyframesIfKeyed()?.toList() ?: emptyList() }
                .map { it.time }

        val editableKeyframeTimes =
            editableKeyableProperties
                .flatMap { it.get(element!!)?.getKeyframesIfKeyed()?.toList() ?: emptyList() }
                .map { it.time }

        logDebug(this) { "BIND editKeyframeTimes: " + editKeyframeTimes.joinToString(",")}
        // Any touch state left from before this rebind is dropped.
        touching = false
        // The scene's main camera row is pinned at index 0 of the layout manager; every other
        // element clears the pin.
        if (getMainCameraId(sceneHolder.scene) == elementId) {
            layoutManager.setPinnedIndex(0)
        } else {
            layoutManager.setPinnedIndex(null)
        }
        // The thumbnail maker keeps its default value here
        holder.bindElement(sceneHolder.scene, element!!,
            0,
            keyframeTimes = editKeyframeTimes,
            selectedKeyableProperty = getKeyablePropertiesSelected.invoke(),
            selected = false)
        logDebug(this) { "TSEA:onBindViewHolder (AFTER BIND) pos=$position v=${holder.itemView} childCount=${(holder.itemView as? ViewGroup)?.childCount} layer=${holder.element} placement=${holder.type} holder=${holder} "}

        // Logs each child's resource name, only when the debug message is built.
        holder.itemView.forEachChild { child: View ->
            logDebug(this@TimelineEditAdapter) {
                val idVal = child.resources.getResourceName(child.id); "TSEA-CHILD: ${idVal}";
            }
        }


        // Speed-control mode shows speed grips on both sides; every other mode shows trim grips.
        if (sceneHolder.editMode == R.id.editmode_speedctl) {
            holder.itemView.findViewById<ImageView>(ViewIds.gripLeft)
                .setImageResource(R.drawable.ac_speedgrip_left)
            holder.itemView.findViewById<ImageView>(ViewIds.gripRight)
                .setImageResource(R.drawable.ac_speedgrip_right)
        } else {
            holder.itemView.findViewById<ImageView>(ViewIds.gripLeft)
                .setImageResource(R.drawable.ac_trimgrip_left)
            holder.itemView.findViewById<ImageView>(ViewIds.gripRight)
                .setImageResource(R.drawable.ac_trimgrip_right)
        }
        val trimLeftHandle = holder.itemView.findViewById<ImageView>(ViewIds.gripLeft)
        val trimRightHandle = holder.itemView.findViewById<ImageView>(ViewIds.gripRight)

        // Both grips are shown at 20% opacity and the same two views are passed to the touch
        // listener.
        val trimHandlesToDim = listOf(trimLeftHandle, trimRightHandle)

        trimHandlesToDim.forEach {
            it.isVisible = true
            // 20% opacity - barely visible
            it.setAlpha(0.2f)
        }

        // A new listener is built on every bind, so it always holds the current layout manager,
        // RecyclerView and holder.
        holder.itemView.setOnTouchListener(TimelineTouchListener(
            this, gripPadding, editKeyableProperties, trimHandlesToDim, layoutManager, recyclerView, holder
        ))
    }

    /**
     * Binds the header with the thumbnail maker and keyframe times, shifts it left by
     * unselectedHeaderOffset and wires the visibility button.
     */
    private fun bindHeader(holder: ElementThumbnailHolder, position: Int) {
        val layoutManager = layoutManager ?: return // May have detached
        val layer = element ?: return // May have detached
        val scene = sceneHolder.scene
        val editKeyableProperties = getEditingKeyableProperties()
        val editKeyframeTimes =
            editKeyableProperties
                .flatMap { it.get(layer)?.getKeyframesIfKeyed()?.toList() ?: emptyList() }
                .map { it.time }

        holder.bindElement(scene, layer, 0, thumbnailMaker, editKeyframeTimes,
            getKeyablePropertiesSelected(),
            false)

        val footprintW = holder.itemView.context.resources.getDimension(R.dimen.unselectedHeaderOffset)
        holder.itemView.findViewById<View>(ViewIds.headerContent).setVisibility(View.VISIBLE)
        holder.itemView.translationX = -footprintW
        holder.itemView.findViewById<ImageView>(ViewIds.expandIcon).setVisibility(View.INVISIBLE)

        val visibilityButton = holder.itemView.findViewById<ImageButton>(ViewIds.visibilityButton)
        visibilityButton.setVisibility(View.VISIBLE)
        // A hidden element shows the off icon at half opacity; a visible one shows the normal icon
        // at 0.9.
        visibilityButton.setImageResource(if (layer.hidden) R.drawable.ic_visibility_off else R.drawable.ic_visibility)
        visibilityButton.setAlpha(if (layer.hidden) 0.5f else 0.9f)

        // Dim the title icon if hidden
        val trackIcon = holder.itemView.findViewById<ImageView>(ViewIds.titleIcon)
        trackIcon.setAlpha(if (layer.hidden) 0.6f else 1.0f)

        // Every event refreshes lastTouchNanos, and returning true consumes all of them; the
        // toggle happens on ACTION_DOWN, not on release.
        visibilityButton.setOnTouchListener { v, event ->
            lastTouchNanos = System.nanoTime()
            when (event.actionMasked) {
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> touching = false
                MotionEvent.ACTION_DOWN -> {
                    touching = true
                    // Logs a layer_visibility analytics event when a context is available.
                    holder.itemView.context?.let { ctx -> FirebaseAnalytics.getInstance(ctx).logEvent("layer_visibility", null)}
                    // Writes a copy with hidden flipped; the row shows the new state after the
                    // SceneHolder reports the change to sceneListener.
                    sceneHolder.update(layer.copy(
                        hidden = !layer.hidden))
                }
            }
            true
        }
    }



    /**
     * Inflates timeline_item for view type 0 and timeline_header for view type 1; any other type
     * throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseElementHolder {
        val holder = if (viewType == itemType) {
            val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.timeline_item, parent, false)
            TimelineItemHolder(itemView)
        } else if (viewType == headerItemType) {
            val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.timeline_header, parent, false)
            ElementThumbnailHolder(itemView)
        } else {
            throw IllegalStateException()
        }
        return holder
    }

    /**
     * Dispatch is by holder class, not by position.
     */
    override fun onBindViewHolder(holder: BaseElementHolder, position: Int) {
        if (holder is ElementThumbnailHolder) {
            bindHeader(holder, position)
        } else if (holder is TimelineItemHolder) {
            bindItem(holder, position)
        }
    }

    /**
     * Registers the data observer and the scene subscription, and keeps the layout manager and
     * RecyclerView for binding.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        registerAdapterDataObserver(scrollListener)
        sceneHolder.subscribe(sceneListener)
        layoutManager = recyclerView.layoutManager as? TimelineLayoutManager
        this.recyclerView = recyclerView
    }

    /**
     * Undoes each step of attach, so binds that arrive afterwards return early.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        unregisterAdapterDataObserver(scrollListener)
        sceneHolder.unsubscribe(sceneListener)
        layoutManager = null
        this.recyclerView = null
    }

    /**
     * Refreshes element on every full data change, including the ones sceneListener triggers.
     */
    private val scrollListener = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            element = elementById(sceneHolder.scene, elementId)
        }
    }

    /**
     * Looks the element up again before notifying, so the rebind sees the latest scene.
     */
    private val sceneListener: (SceneHolderState) -> Unit = {
        element = elementById(sceneHolder.scene, elementId)

        // Rebind with the updated element
        notifyDataSetChanged()
    }

    /**
     * Applies the drag's start and end times, restoring the listener's initial in and out times.
     */
    class ScaleElementAction(private val touchListener: TimelineTouchListener,
                             private val adapter: TimelineEditAdapter) : (SceneElement) -> Unit
    {

        override fun invoke(el: SceneElement) {
            val initialDur = el.endTime - el.startTime
            val newDur = touchListener.dragEndTime - touchListener.dragStartTime
            // In a mode other than speed control with a positive original length, keyframe times
            // are rescaled; otherwise speedFactor is scaled instead.
            if (initialDur > 0  && adapter.sceneHolder.editMode != R.id.editmode_speedctl) {
                if (newDur >= 0) {

                    // Shrinking a clip from 100 to 50 gives a factor of 2.0, so each keyframe time
                    // is doubled.
                    val factor = initialDur.toFloat() / newDur.toFloat()

                    // A new length of 0 makes the factor infinite, and the drag is then ignored.
                    if (!factor.isInfinite() && !factor.isNaN()) {
                        val scaledEl = copyAdjustingKeyframeTiming(el) { it * factor }
                        adapter.sceneHolder.update(scaledEl.copy(
                            startTime = touchListener.dragStartTime,
                            endTime = touchListener.dragEndTime,
                            inTime = touchListener.initialInTime,
                            outTime = touchListener.initialOutTime
                        ))
                    }
                }
            }
            else {
                // With speedFactor 1 and a length going from 100 to 50, the new speedFactor is 2.
                adapter.sceneHolder.update(
                        el.copy(
                        startTime = touchListener.dragStartTime,
                        endTime = touchListener.dragEndTime,
                         speedFactor = el.speedFactor * initialDur / newDur,
                        inTime = touchListener.initialInTime,
                        outTime = touchListener.initialOutTime
                    ))
            }
        }
    }

    /**
     * Gives 0 at input 0, 1 at input 0.5 and 0 again at input 1.
     */
    object SineInterpolator : TimeInterpolator {
        override fun getInterpolation(input: Float): Float {
            // Rises from 0 to 1 and falls back to 0 over the input range
            return Math.sin(input * Math.PI).toFloat()
        }
    }
}
