/*
 * Turns touches on one timeline row into edits of its scene element: moving a keyframe, dragging
 * either edge grip, or moving the whole clip. ACTION_DOWN chooses the gesture from where the
 * finger lands and stores per-gesture callbacks and starting times in this object's fields. Those
 * fields are shared with the listener objects it creates and with a delayed long-press runnable.
 * ACTION_MOVE forwards raw coordinates to the stored drag callback, but only once owner.isTouching
 * is true. ACTION_UP commits the result through owner.sceneHolder.update, ACTION_CANCEL discards
 * it, and both clear the callbacks.
 */
package app.preview.gesture

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.app.motion.activities.edit.widgets.TimelineLayoutManager
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.Keyframe
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.sceneTimeFromLocalTime
import com.prinovo.app.motion.lens.IndexLens
import com.prinovo.app.motion.lens.Lens as PropertyAccessor
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2
import app.frames.FrameEvent
import app.net.logDebug
import app.preview.gesture.TimelineEditAdapter.ScaleElementAction
import kotlin.math.abs

class TimelineTouchListener(
    private val owner: TimelineEditAdapter,
    private val padding: Int,
    private val properties: List<PropertyAccessor<SceneElement, Keyable<*>>>,
    private val gripViews: List<ImageView>,
    private val timelineLayoutManager: TimelineLayoutManager,
    private val timelineRecycler: RecyclerView,
    private val keyframeEditorHost: KeyframeEditorHost,
) : View.OnTouchListener {
    /**
     * Dismissed on every up or cancel, so whatever panel is assigned here lasts no longer than one
     * gesture.
     */
    var previewPopup: InfoPanel = NullPanel
    /**
     * Bumped on each down and each up, so the value captured at a down matches this field only
     * until that touch ends.
     */
    var gestureId = 0
    var downRawX = 0f
    /**
     * The element's times when the finger went down; a center move compares against them to tell a
     * real move from a tap.
     */
    var initialStartTime = 0
    var initialEndTime = 0
    /**
     * Non-null only for a keyframe gesture; it holds every keyframe, across all properties, that
     * sits at the grabbed time.
     */
    private var selectedKeyframes: List<Keyframe<*>>? = null
    var selectedTime = 0f
    private var onDragMove: ((rawX: Float, rawY: Float) -> Unit)? = null
    var onRelease: (() -> Unit)? = null
    /**
     * Set only for the two edge grips; at release it takes precedence over keyframe and move
     * handling.
     */
    private var onSelectionChanged: ((SceneElement) -> Unit)? = null

    /**
     * Start with the initial times and are committed by a center move only if they differ from
     * initialStartTime and initialEndTime.
     */
    var dragStartTime: Int = 0
    var dragEndTime: Int = 0
    var initialInTime: Int = 0
    var initialOutTime: Int = 0

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                logDebug(this) { "ACTION_DOWN" }
                // Moves are ignored until owner.isTouching turns true again, so a fresh touch does
                // not drag anything right away.
                owner.isTouching = false
                val localGestureId = ++gestureId

                // Current keyframe interaction callbacks can be cleared.
                onRelease = null
                onSelectionChanged = null

                // Keyframe times are fractions of the element's span, so a time t sits at padding
                // + t × this width from the row's left edge.
                val timelineWidthPx = view.width - padding * 2 // Editable timeline width

                // Initialize drag state
                downRawX = event.rawX
                event.rawY
                initialStartTime = owner.element?.startTime ?: 0
                initialEndTime = owner.element?.endTime ?: 0
                dragStartTime = initialStartTime
                dragEndTime = initialEndTime
                initialInTime = owner.element?.inTime ?: 0
                initialOutTime = owner.element?.outTime ?: 0
                selectedKeyframes = null

                // 1. Gather Keyframes from all property accessors
                val keyframeTimes = properties.flatMap { prop ->
                    prop.getOrNull(owner.element!!)?.let { keyable ->
                        if (!keyable.keyed) emptyList() else keyable.keyframes.map { it.time }
                    }.orEmpty()
                }.toSet()

                // 2. Find Closest Time
                val nearest = keyframeTimes.minByOrNull { k -> abs(event.x - padding - k * timelineWidthPx) }
                // Pixel distance from the finger to the nearest keyframe, or 0 when there is none;
                // hasKeyframe also requires nearest to be non-null.
                val px = nearest?.let { abs(event.x - padding - it * timelineWidthPx) } ?: 0f

                // 3. Find ALL Keyframes at nearest time
                val keysAtNearest = properties.flatMap { prop ->
                    prop.getOrNull(owner.element!!)?.takeIf { it.keyed }?.keyframes?.filter { it.time == nearest }.orEmpty()
                }

                logDebug(this) { "keys=$keysAtNearest px=$px padding=$padding event=$event" }

                // Decide what to drag:
                val hasKeyframe = nearest != null && keysAtNearest.isNotEmpty() && px < padding

                // A percentage of owner.longPressTimeout: with a 500 ms timeout, 90 waits 450 ms
                // and 25 waits 125 ms.
                var msToLongPress = if (hasKeyframe) 90 else 25

                if (hasKeyframe) {
                    selectedKeyframes = keysAtNearest
                    selectedTime = nearest!!
                    // The grabbed key's frame number. The Long cast keeps the product from
                    // overflowing Int. With a millisecond time of 2000 and 3000 frames per hundred
                    // seconds: 2000 × 3000 / 100000 = 60.
                    val abs = (sceneTimeFromLocalTime(owner.element!!, nearest).toLong() * owner.sceneHolder.scene.framesPerHundredSeconds / 100000).toInt()
                    onRelease = KeyframeLabelUpdate(
                        this, view, abs, owner, nearest,
                        timelineLayoutManager,
                        timelineRecycler
                    )
                    onDragMove = KeyframeDragListener(
                        nearest,
                        this,
                        timelineLayoutManager,
                        owner,
                        abs,
                        timelineRecycler,
                        keyframeEditorHost
                    )
                } else {

                    // Check Left Grip
                    if (event.x < padding) {
                        // 1. Immediate Visual Feedback (Low Alpha) for Left
                        gripViews[0].alpha = 0.30f
                        onRelease = LeftGripRelease(gripViews, view, this, owner, timelineLayoutManager)
                        onDragMove = LeftGripDragListener(owner, this,
                            timelineLayoutManager,
                            view,
                            keyframeEditorHost)
                        onSelectionChanged = LeftScaleElementAction(this, owner)
                    }
                    // Check Right Grip
                    else if (event.x > view.width - padding) {
                        // 1. Immediate Visual Feedback (Low Alpha) for Right
                        gripViews[1].alpha = 0.30f

                        onRelease = RightGripRelease(gripViews, view, this, owner, timelineLayoutManager)
                        onDragMove = RightGripDragListener(owner, this,
                            timelineLayoutManager,
                            keyframeEditorHost,
                            view)
                        onSelectionChanged = ScaleElementAction(this, owner)

                    } else {
                        // Visual Feedback (Low Alpha) for Center
                        for (g in gripViews) g.alpha = 0.15f

                        // Handle Center Drag -> Move (for Center only)
                        onRelease = DragStartAction(gripViews, view, this, owner, timelineLayoutManager)

                        onDragMove = GripDragListener(this,
                            timelineLayoutManager,
                            owner,
                            view)
                        msToLongPress = 90
                    }
                }

                // Start Long Click Timer (dynamic delay)
                view.postDelayed(DelayedCallbackRunnable(localGestureId, this, view, owner), owner.longPressTimeout.toLong() * msToLongPress / 100)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                logDebug(this) { "ACTION_MOVE" }
                if (owner.isTouching.not()) return true
                val onUp = onDragMove
                if (onUp != null) {
                    onUp(event.rawX, event.rawY)
                }

                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                previewPopup.dismiss()
                // Runs for every up or cancel, even one that never became a drag, so the popup,
                // marker and grip alpha always reset.
                timelineLayoutManager.frameEvent = FrameEvent.EndMarker
                timelineRecycler.invalidate()
                gestureId++
                for (g in gripViews) g.alpha = 0.2f
                logDebug(this) { "ACTION_UP" }
                if (owner.isTouching) {
                    view.scaleX = 1.0f
                    view.scaleY = 1.0f
                    view.translationZ = 0f
                    val elem = owner.element
                    if (event.actionMasked != MotionEvent.ACTION_CANCEL && elem != null) {
                        val keys = selectedKeyframes
                        val selectionCallback = onSelectionChanged
                        if (selectionCallback != null) {
                            // Grip Drag (Resize/Trim)
                            selectionCallback(elem)

                        } else if (keys != null && properties.isNotEmpty()) {
                            // Keyframe Drag vs Click (Select)
                            if (keys.first().time != selectedTime) {
                                // Move the matching keyframe of each property to the new time
                                var tempElem: SceneElement = elem
                                // Each property moves at most one keyframe: the first of the
                                // grabbed keys found in its list. tempElem carries every
                                // property's change into the next step.
                                for (prop in properties) {
                                    val indices = keys.map { k ->
                                        prop.get(tempElem).keyframes.indexOf(k)
                                    }.filter { it >= 0 }
                                    val idx = indices.firstOrNull() ?: continue

                                    val keyframesProperty = Keyable<*>::keyframes
                                    // Builds a lens path element → property → keyframes[idx] →
                                    // time, so set returns a copy of the element with only that
                                    // time changed.
                                    val keyframesAccessor = PropertyAccessor2(SceneElement::class, keyframesProperty.returnType, prop, keyframesProperty)
                                    val keyframeAccessor = IndexLens(SceneElement::class, keyframesAccessor.type.arguments[0].type!!, keyframesAccessor, idx)
                                    val timeProperty = Keyframe<*>::time
                                    tempElem = PropertyAccessor2(SceneElement::class, timeProperty.returnType, keyframeAccessor, timeProperty)
                                        .set(tempElem, selectedTime)
                                }
                                // Two keyframes of one property landing on the same frame are not allowed
                                val hasCollisions = properties.any { prop ->
                                    val el = tempElem
                                    val keyable = prop.get(el)
                                    val keytimes =
                                        keyable.keyframes.map { k -> k.time }
                                    keytimes.map {
                                        ((el.startTime + ((el.endTime - el.startTime) * it)).toInt().toLong() * owner.sceneHolder.scene.framesPerHundredSeconds / 100_000).toInt()
                                    }.toList().let { it.size != it.toSet().size }

                                }
                                if (hasCollisions.not()) {
                                    owner.sceneHolder.update(tempElem)
                                }
                            }

                            // Runs whether or not the keyframes moved.
                            keyframeEditorHost.keyframeEditor.setEditKeyframe(null)
                            keyframeEditorHost.keyframeEditor.invalidate()
                        } else {
                            // Center Drag (Move)
                            if (dragStartTime != initialStartTime || dragEndTime != initialEndTime) {
                                owner.sceneHolder.update(
                                    elem.copy(
                                        startTime = dragStartTime,
                                        endTime = dragEndTime,
                                        inTime = initialInTime,
                                        outTime = initialOutTime
                                    )
                                )
                            }
                        }
                    }
                }

                // Clear per-gesture callbacks
                onDragMove = null
                onRelease = null
                onSelectionChanged = null
                return true
            }
        }
        return true
    }
}
