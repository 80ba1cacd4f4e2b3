/*
 * Turns single-pointer touches on the preview into edits of the selected element's live-shape
 * parameters. On ACTION_DOWN, in live-shape edit mode, it picks the handle nearest the touch and
 * records the handle, its parameter and the pointer. It then switches the scene holder into handle
 * edit mode and begins a gesture. Each later ACTION_MOVE turns the pointer movement into a new
 * Point or Spinner value, written at the current time through a lens path. ACTION_UP or
 * ACTION_CANCEL finishes the gesture, restores the edit mode and clears the drag state, so a drag
 * must begin with ACTION_DOWN.
 */
package app.preview.gesture

import android.view.MotionEvent
import androidx.fragment.app.Fragment
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.EMPTY_SCENE_SELECTION
import com.prinovo.app.motion.scene.applyCameraAndParenting
import com.prinovo.app.motion.scene.coerceIn
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.app.motion.scene.length
import com.prinovo.app.motion.scene.keyable
import com.prinovo.app.motion.scene.translatedBy
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.liveshape.LiveShapeRef
import com.prinovo.app.motion.scene.liveshape.PositionedShapeHandle
import com.prinovo.app.motion.scene.liveshape.ShapeHandleType
import com.prinovo.app.motion.scene.liveshape.getShape
import com.prinovo.app.motion.scene.liveshape.getShapeHandles
import com.prinovo.app.motion.scene.liveshape.isDirectional
import com.prinovo.app.motion.scene.liveshape.times
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.PointType
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.motioz.R
import dialogs.ProgressDialogs
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.lens.KeyablePathRoot
import com.prinovo.app.motion.lens.MapEntryLens as MapEntryAccessor
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2
import app.net.logDebug
import kotlin.math.atan2

/**
 * Handles touch events for dragging the handles of the selected element's live shape.
 */
class LiveShapeHandleTouchController(
    private val fragment: Fragment,
    private val keepSelection: Boolean = false,
    private val onParamChanged: ((String) -> Unit)? = null
) {

    /**
     * Non-null only between a successful ACTION_DOWN and the next ACTION_UP or ACTION_CANCEL, and
     * onTouchEvent uses it to tell whether a drag is in progress.
     */
    private var draggedHandle: PositionedShapeHandle? = null
    /**
     * Shape parameter named by the dragged handle's paramId, found once on ACTION_DOWN so move
     * events do not look it up again.
     */
    private var activeParameter: UserParameter? = null
    /**
     * Set through setProportionalScale; when true, a directional SIZE handle gets the full delta
     * instead of half, and the element is no longer shifted to compensate.
     */
    private var proportionalScale: Boolean = false
    /**
     * Pointer position of the previous event; every move computes its delta against it and then
     * overwrites it.
     */
    private var lastPointer: Vector2D = Vector2D.ZERO
    /**
     * Looked up again on every access rather than cached, so each use sees the fragment's current
     * holder, which may be null.
     */
    private val sceneHolder
        get() = EditFragmentHelper.getSceneHolder(fragment)
    /**
     * Handle returned by beginGesture on ACTION_DOWN; finish() is called on it once at ACTION_UP
     * or ACTION_CANCEL before it is reset to the idle state.
     */
    private var gestureState: ProgressDialogs.ActiveAnimation = ProgressDialogs.IdleGestureState

    // Whether handles with a locked ratio keep their proportions while dragging
    private var enabled: Boolean = true

    /**
     * Read in the ratio-lock check, so disabling turns off locked-ratio coupling of x and y while
     * dragging Point handles.
     */
    fun isEnabled(): Boolean {
        return enabled
    }

    /**
     * Returns true when the event is consumed: a down that grabbed a handle, or any event while a
     * drag is active. Returns false when there is no selected element, no live shape, no scene or
     * preview mode, or no suitable handle.
     */
    fun onTouchEvent(event: TouchEventWrapper): Boolean {
        val pointer = event.getPosition()

        // Every event needs a selected element with a resolvable live shape, and the shape's local
        // time derived from the fragment's current time.
        val element = EditFragmentHelper.getSelectedElement(fragment) ?: return false
        val shape = element.liveShape.getShape() ?: return false
        val timeSec = element.fractionalTime(EditFragmentHelper.getCurrentTime(fragment))

        val scene = sceneHolder?.scene ?: return false
        val userPreviewMode = sceneHolder?.userPreviewMode ?: return false

        if (event.getMotionEvent().actionMasked == MotionEvent.ACTION_DOWN) {
            // Clears any earlier drag first, so a down that grabs nothing leaves later moves
            // ignored.
            draggedHandle = null
            if (sceneHolder?.editMode != R.id.editmode_live_shape) return false
            // Effective transform of the element after camera and parenting at this time; handle
            // positions are mapped through its matrix to compare them with the screen pointer.
            val effectiveTransform =
                applyCameraAndParenting(element, scene, timeSec, sceneHolder?.userPreviewMode
                    ?: PreviewMode.defaultMode()).transform.valueAtTime(timeSec)
            val m = effectiveTransform.matrix
            val handles = element.getShapeHandles(timeSec)
            // Maps a point in element space through the transform matrix by filling a two-element
            // array for mapPoints to rewrite.
            fun Vector2D.mapped(): Vector2D {
                val fa = floatArrayOf(x, y)
                m.mapPoints(fa)
                return Vector2D(fa[0], fa[1])
            }

            fun Vector2D.dist(): Float = (mapped() - pointer).length
            // Nearest handle by mapped distance; with no handles the touch is not consumed.
            val handle = handles.minByOrNull { it.position.dist() } ?: return false
            val handleDist = handle.position.dist()
            val elementPos =
                effectiveTransform.location.let { Vector2D(it.x, it.y) }
            val centerDist = (pointer - elementPos).length
            // A touch nearer the element's own location than to every handle is left for other
            // controllers, such as moving the whole element.
            if (centerDist < handleDist) {
                return false // closer to the element's location than to the handle
            }
            // Ignore handles that are far from the touch relative to the scene size
            if (handleDist / minOf(scene.width, scene.height).toFloat() > 0.15) return false
            val param =
                shape.parameters.firstOrNull { it.name == handle.paramId } ?: return false
            // The gesture begins only after all the rejection checks, so finish() at ACTION_UP
            // pairs with exactly one begin.
            gestureState = EditFragmentHelper.beginGesture(fragment)
            lastPointer = pointer
            draggedHandle = handle
            activeParameter = param
            // Marks the grabbed handle as selected by its index in the handle list; if there is no
            // selection yet, EMPTY_SCENE_SELECTION is used instead.
            sceneHolder?.run {
                selection = selection?.let { it.copy(selectedHandleIndex = handles.indexOf(handle)) }
                    ?: EMPTY_SCENE_SELECTION
            }
            sceneHolder?.editMode = R.id.editmode_live_shape_handle
            // In keepSelection mode the listener hears which parameter is being edited at the
            // moment of grabbing.
            if (keepSelection) {
                onParamChanged?.invoke(param.name)
            }
            return true
        } else if (draggedHandle != null) {
            // Non-down events reach here only while a handle is being dragged.
            val param = activeParameter ?: return false
            val effectiveTransform =
                applyCameraAndParenting(element, scene, timeSec, userPreviewMode).transform.valueAtTime(timeSec)
            // Handle combined with the current transform through times; its invertX, invertY, type
            // and axis drive the sign and direction of the edit below.
            val handle = (draggedHandle ?: return false).times(effectiveTransform)
            when (event.getMotionEvent().actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    // Screen-space movement since the last event, passed with the current time and
                    // preview mode through transformForPreview before it is applied to values.
                    val gestureDelta = pointer - lastPointer
                    val transformedDelta =
                        gestureDelta.transformForPreview(scene, element, EditFragmentHelper.getCurrentTime(fragment), userPreviewMode, true)
                    val center =
                        effectiveTransform.location.let { Vector2D(it.x, it.y) }
                    // Pointer vectors from the element's location, divided by the transform scale.
                    // They feed the Angle and Radius cases: going from 80 to 100 screen units away
                    // at scale 2 gives a radiusDelta of 10.
                    val xDelta = (pointer - center) / effectiveTransform.scale
                    val xDeltaPrev =
                        (lastPointer - center) / effectiveTransform.scale
                    // atan2 takes x first here, so angles are measured from the y axis; the result
                    // is the angular change in degrees between the last and the current pointer.
                    var angle =
                        ((atan2(xDelta.x, xDelta.y) - atan2(xDeltaPrev.x, xDeltaPrev.y)) * 180.0 / Math.PI).toFloat()
                    var radiusDelta = xDelta.length - xDeltaPrev.length
                    // Wraps across the ±180° seam: moving from 170° to -175° gives -345, which
                    // becomes +15.
                    angle = when {
                        angle > 180f -> angle - 360f
                        angle < -180f -> angle + 360f
                        else -> angle
                    }
                    lastPointer = pointer
                    // Per-axis sign for handles whose direction is flipped, multiplied into the
                    // delta so that dragging outward grows the value.
                    val invertScale = when {
                        handle.invertX && handle.invertY -> Vector2D(-1f, -1f)
                        handle.invertX && !handle.invertY -> Vector2D(-1f, 1f)
                        !handle.invertX && handle.invertY -> Vector2D(1f, -1f)
                        else -> Vector2D.ONE
                    }
                    if (param is UserParameter.Point) {
                        val liveShapeProperty = SceneElement::liveShape
                        val paramValuesProperty = LiveShapeRef::paramValues
                        // Path to the parameter's keyable value inside the element's live shape
                        val root = KeyablePathRoot(
                            SceneElement::class,
                            liveShapeProperty.returnType,
                            liveShapeProperty
                        )
                        val paramValuesPath = PropertyAccessor2(
                            SceneElement::class,
                            paramValuesProperty.returnType,
                            root,
                            paramValuesProperty
                        )
                        // Key and fallback entry for the map lens; the fallback wraps the
                        // parameter's default value.
                        val paramKey = Pair(param.name, KeyableUserParameterValue(param.defaultValue))
                        val entryPath = MapEntryAccessor(
                            SceneElement::class,
                            paramValuesPath.type.arguments[0].type!!,
                            paramValuesPath,
                            paramKey.first,
                            paramKey.second
                        )
                        val vec2DValueProperty = KeyableUserParameterValue::vec2DValue
                        val path = PropertyAccessor2(
                            SceneElement::class,
                            vec2DValueProperty.returnType,
                            entryPath,
                            vec2DValueProperty
                        )
                        // Current point value at the shape's local time; all comparisons and ratio
                        // math use this value from before the move.
                        val pointValue = path.get(element).valueAtTime(timeSec)
                        // Directional SIZE handles, without proportional scaling, apply half the
                        // delta to the size and shift the element by the applied change. This
                        // keeps the far side roughly in place.
                        val keepSize = (param.pointType == PointType.SIZE &&
                                handle.type.isDirectional && !proportionalScale)
                        var sizeFactor = 1f
                        if (keepSize) {
                            sizeFactor = 0.5f
                        }
                        // Point parameters accept only X, Y and XY handles; any other handle type
                        // throws.
                        val translationDelta = when (handle.type) {
                            ShapeHandleType.X -> Vector2D(transformedDelta.x * sizeFactor, 0f) * invertScale
                            ShapeHandleType.Y -> Vector2D(0f, transformedDelta.y * sizeFactor) * invertScale
                            ShapeHandleType.XY -> Vector2D(transformedDelta.x * sizeFactor, transformedDelta.y * sizeFactor) * invertScale
                            else -> throw NotImplementedError()
                        }
                        // Clamped to the parameter's allowed offsets before the ratio lock is
                        // applied.
                        val newPointValue = (pointValue + translationDelta).coerceIn(param.minOffset, param.maxOffset)
                        // With a locked ratio, the other axis is rescaled to keep the old x:y
                        // ratio. For (100,50) dragged by an X handle to x=120, y becomes
                        // 120*50/100=60. XY averages both candidates. A zero component skips the
                        // lock, avoiding division by zero.
                        val coercedPointValue =
                            if (!handle.lockRatio || !isEnabled() || pointValue.x == 0f || pointValue.y == 0f) newPointValue else {
                                when (handle.type) {
                                    ShapeHandleType.X -> newPointValue.copy(y = newPointValue.x * pointValue.y / pointValue.x)
                                    ShapeHandleType.Y -> newPointValue.copy(x = newPointValue.y * pointValue.x / pointValue.y)
                                    ShapeHandleType.XY -> (newPointValue.copy(x = newPointValue.y * pointValue.x / pointValue.y)
                                            + newPointValue.copy(y = newPointValue.x * pointValue.y / pointValue.x)
                                            ).let {
                                        Vector2D(
                                            it.x / 2f,
                                            it.y / 2f
                                        )
                                    }
                                    else -> newPointValue
                                }
                            }
                        // Skips writing the element when clamping or the lock left the value
                        // unchanged, so no-op moves cause no update.
                        if (coercedPointValue != pointValue) {
                            // The lambda gets the current scene and element and returns the
                            // replacement element; the value is written at timeSec through
                            // copyWithValueForTime.
                            EditFragmentHelper.updateSelectedElement(fragment) { scene, el ->
                                var updated = path.update(el) {
                                    it.copyWithValueForTime(scene, el, timeSec, coercedPointValue)
                                }

                                // The non-keepSize path re-centres the shape's free points, while
                                // keepSize only shifts the element by the applied size change.
                                if (!keepSize) {
                                    // Points other than SIZE and OFFSET are re-centred around the element's location
                                    val points =
                                        shape.parameters.filterIsInstance<UserParameter.Point>().filter { it.pointType != PointType.SIZE && it.pointType != PointType.OFFSET }
                                    val pointParamValues = points.map {
                                        it.name to (updated.liveShape.paramValues[it.name]
                                            ?: KeyableUserParameterValue(it.defaultValue))
                                    }.toMap()
                                    // Re-centring needs an unkeyed element location, at least one
                                    // such point and no keyed point values, because it reads and
                                    // rewrites only the first keyframe.
                                    if (!el.transform.location.keyed && points.isNotEmpty() && pointParamValues.values.none { it.vec2DValue.keyed }) {
                                        val pointLocations = pointParamValues.values.map {
                                            it.vec2DValue.keyframes.first().value
                                        }
                                        // Mean of the points. For (10,0) and (30,20) it is
                                        // (20,10), so the element moves by (20,10) and the points
                                        // become (-10,-10) and (10,10).
                                        val centerPoint =
                                            pointLocations.reduce { acc, vector2D -> acc + vector2D } / pointLocations.size.toFloat()
                                        logDebug { "SEH centerPoint=$centerPoint pointLocations=$pointLocations" }
                                        // A zero centre means the points are already balanced, so
                                        // the element is left as it is.
                                        if (centerPoint != Vector2D.ZERO) {
                                            updated = pointParamValues.entries.fold(
                                                updated.copy(
                                                    transform = updated.transform
                                                        .translatedBy(centerPoint.x, centerPoint.y)
                                                )
                                            ) { acc, (key, value) ->
                                                acc.copy(
                                                    liveShape = acc.liveShape.copy(
                                                        paramValues = acc.liveShape.paramValues
                                                                + (key to value.copy(vec2DValue = keyable(
                                                            value.vec2DValue.keyframes.first().value - centerPoint
                                                        )))
                                                    )
                                                )
                                            }
                                        }
                                    }
                                } else {
                                    // Applied size change, sign-corrected by invertScale. A
                                    // 10-unit X drag on a keepSize handle adds 5 to the size and
                                    // moves the element 5 units along x.
                                    val offset = (coercedPointValue - pointValue) * invertScale
                                    updated = updated.copy(
                                        transform = updated.transform.translatedBy(offset.x, offset.y)
                                    )
                                }
                                updated
                            }
                        }

                    } else if (param is UserParameter.Spinner) {
                        val liveShapeProperty = SceneElement::liveShape
                        val paramValuesProperty = LiveShapeRef::paramValues
                        // Path to the parameter's keyable value inside the element's live shape
                        val root = KeyablePathRoot(
                            SceneElement::class,
                            liveShapeProperty.returnType,
                            liveShapeProperty
                        )
                        val paramValuesPath = PropertyAccessor2(
                            SceneElement::class,
                            paramValuesProperty.returnType,
                            root,
                            paramValuesProperty
                        )
                        // Same lens chain as for points, but ending at the entry's floatValue for
                        // a numeric parameter.
                        val paramKey = Pair(param.name, KeyableUserParameterValue(param.defaultValue))
                        val entryPath = MapEntryAccessor(
                            SceneElement::class,
                            paramValuesPath.type.arguments[0].type!!,
                            paramValuesPath,
                            paramKey.first,
                            paramKey.second
                        )
                        val floatValueProperty = KeyableUserParameterValue::floatValue
                        val path = PropertyAccessor2(
                            SceneElement::class,
                            floatValueProperty.returnType,
                            entryPath,
                            floatValueProperty
                        )
                        val pointValue = path.get(element).valueAtTime(timeSec)
                        // This when has no else branch, so it covers every handle type. Axis
                        // projects the delta onto the handle's axis; Angle adds the wrapped
                        // degrees and Radius adds the change in scale-corrected distance.
                        val newValue = when (handle.type) {
                            ShapeHandleType.X -> pointValue + transformedDelta.x * invertScale.x
                            ShapeHandleType.Y -> pointValue + transformedDelta.y * invertScale.y
                            ShapeHandleType.XY -> pointValue + (transformedDelta * invertScale).x + (transformedDelta * invertScale).y
                            ShapeHandleType.Axis -> pointValue + (transformedDelta * invertScale).x * handle.axis.x + (transformedDelta * invertScale).y * handle.axis.y
                            ShapeHandleType.Angle -> pointValue + angle
                            ShapeHandleType.Radius -> radiusDelta + pointValue
                        }
                        // Clamped to the parameter's min and max; as with points, an unchanged
                        // result causes no write.
                        val coercedPointValue =
                            newValue.coerceIn(param.minValue, param.maxValue)
                        if (coercedPointValue != pointValue) {
                            EditFragmentHelper.updateSelectedElement(fragment) { scene, el ->
                                path.update(el) {
                                    it.copyWithValueForTime(scene, el, timeSec, coercedPointValue)
                                }
                            }
                        }
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Ends the gesture begun on ACTION_DOWN and resets it, so a later stray up
                    // cannot finish it twice.
                    gestureState.finish()
                    gestureState = ProgressDialogs.IdleGestureState
                    sceneHolder?.editMode = R.id.editmode_live_shape
                    // Without keepSelection the handle highlight is cleared when the finger lifts;
                    // with it, the handle stays selected for the listener's parameter.
                    if (!keepSelection) {
                        sceneHolder?.run {
                            selection = selection?.let { it.copy(selectedHandleIndex = null) }
                                ?: EMPTY_SCENE_SELECTION
                        }
                    }
                    draggedHandle = null
                    activeParameter = null
                }
            }
            // Any event during a drag is consumed, including actions that are not handled here, so
            // other controllers do not see it.
            return true
        }
        // Not a down and no drag in progress, so the event is passed on.
        return false
    }

    /**
     * Selects the first handle whose paramId matches at the current time; with no match the
     * selected index becomes null, clearing the highlight.
     */
    fun selectHandleByParam(name: String) {
        val element = EditFragmentHelper.getSelectedElement(fragment) ?: return
        val handles = element.getShapeHandles(element.fractionalTime(EditFragmentHelper.getCurrentTime(fragment)))
        val handle = handles.firstOrNull { it.paramId == name }
        sceneHolder?.run {
            selection = selection?.let { it.copy(selectedHandleIndex = handle?.let { handles.indexOf(it) }) }
                ?: EMPTY_SCENE_SELECTION
        }
    }

    /**
     * Takes effect on the next move event, even in the middle of a drag.
     */
    fun setProportionalScale(enabled: Boolean) {
        proportionalScale = enabled
    }

    /**
     * Toggles only the locked-ratio coupling; handle dragging itself still works when disabled.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
