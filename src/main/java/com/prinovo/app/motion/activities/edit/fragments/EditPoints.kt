package com.prinovo.app.motion.activities.edit.fragments

import android.graphics.Matrix
import android.view.MotionEvent
import android.view.View
import app.net.logDebug
import app.preview.gesture.PreviewCoordinates
import app.preview.gesture.TouchEventWrapper
import com.prinovo.app.motion.lens.IndexLens
import com.prinovo.app.motion.lens.times
import com.prinovo.app.motion.scene.ControlHandle
import com.prinovo.app.motion.scene.KeyableCBKnot
import com.prinovo.app.motion.scene.KeyableCompoundCubicBSpline
import com.prinovo.app.motion.scene.KeyableCubicBSpline
import com.prinovo.app.motion.scene.KeyableVector2D
import com.prinovo.app.motion.scene.getKeyframesIfKeyed
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.applyCameraAndParenting
import com.prinovo.app.motion.scene.length
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.motioz.R
import com.prinovo.widget.AlightMenu
import kotlin.reflect.typeOf

/**
 * A touch on the preview ([event] as [view] got it): the live shape's handles or the path's knots
 * take it in their edit modes.
 */
fun EditFragment.onPreviewTouch(event: MotionEvent, view: View): Boolean {
    val holder = EditFragmentHelper.getSceneHolder(this) ?: return false
    if (event.pointerCount > 1) return false
    val preview = requireActivity().findViewById<View>(R.id.surfaceView)
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val previewAt = IntArray(2).also { preview.getLocationInWindow(it) }
    val point = PreviewCoordinates.toScenePoint(holder, event.x + at[0] - previewAt[0], event.y + at[1] - previewAt[1], preview)
    val touch = TouchEventWrapper(event, point)
    return when (holder.editMode) {
        R.id.editmode_live_shape, R.id.editmode_live_shape_handle -> liveShapeHandles.onTouchEvent(touch)
        R.id.editmode_edit_points -> onPointsTouch(touch)
        else -> false
    }
}

/** The knot [knot] of contour [contour] of the element's outline. */
internal fun knotLens(contour: Int, knot: Int) = IndexLens<SceneElement, KeyableCBKnot>(SceneElement::class, typeOf<KeyableCBKnot>(),
        SceneElement::outline * KeyableCompoundCubicBSpline::contours * IndexLens(contour) * KeyableCubicBSpline::knots, knot)

private fun Matrix.mapped(v: Vector2D) = floatArrayOf(v.x, v.y).also { mapPoints(it) }.let { Vector2D(it[0], it[1]) }

/**
 * Down picks the knot or handle nearest the touch, within reach of a finger; moves drag it (a knot
 * with the other selected knots, a handle with its linked handle); up ends the drag.
 */
private fun EditFragment.onPointsTouch(touch: TouchEventWrapper): Boolean {
    val holder = sceneHolder
    val el = selectedElement() ?: return false
    val time = currentTime
    val matrix = applyCameraAndParenting(el, holder.scene, time, holder.userPreviewMode).transform.valueAtTime(time).matrix
    val pointer = touch.getPosition()
    when (touch.getMotionEvent().actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            var best: Triple<Int, Int, ControlHandle>? = null
            var bestDist = Float.MAX_VALUE
            el.outline.contours.forEachIndexed { ci, contour ->
                contour.knots.forEachIndexed { ki, keyableKnot ->
                    val knot = keyableKnot.valueAtTime(time)
                    for ((handle, p) in listOf(ControlHandle.MAIN to knot.p, ControlHandle.IN to knot.curveIn?.let { knot.p + it },
                            ControlHandle.OUT to knot.curveOut?.let { knot.p + it })) {
                        val d = (matrix.mapped(p ?: continue) - pointer).length
                        if (d < bestDist) {
                            bestDist = d
                            best = Triple(ci, ki, handle)
                        }
                    }
                }
            }
            val (contour, knot, handle) = best ?: return false
            val touchRadius = 24f * EditFragmentHelper.projectPixelsPerDp(this)
            logDebug(this, PreviewClickLogMessage(touch, knot, bestDist, handle, touchRadius, this))
            if (bestDist > touchRadius) return false
            val s = holder.selection
            holder.selection = s.copy(selectedContour = contour, selectedPoint = knot, selectedHandle = handle,
                    multiSelectPoints = if (contour == s.selectedContour && knot in s.multiSelectPoints) s.multiSelectPoints else emptySet())
            SelectionApplyAction(this)()
            pointsDragFrom = pointer
        }
        MotionEvent.ACTION_MOVE -> {
            val from = pointsDragFrom ?: return false
            pointsDragFrom = pointer
            // The drag in the element's own space
            val d = floatArrayOf(pointer.x - from.x, pointer.y - from.y)
            Matrix().also { matrix.invert(it) }.mapVectors(d)
            val offset = Vector2D(d[0], d[1])
            val s = holder.selection
            applyChange(when (s.selectedHandle) {
                ControlHandle.IN -> CurveOutHandleUpdater(knotLens(s.selectedContour, s.selectedPoint), time, this, offset)
                ControlHandle.OUT -> CurveInHandleUpdater(knotLens(s.selectedContour, s.selectedPoint), time, this, offset)
                else -> KnotOffsetEditor(holder, s.selectedContour, s.selectedPoint, time, offset)
            })
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
            pointsDragFrom ?: return false
            pointsDragFrom = null
            ResetSelectionAction(this)()
        }
    }
    return true
}

/** Removes the selected knot from its contour. */
fun EditFragment.deleteSelectedKnot() {
    val s = sceneHolder.selection
    applyChange(KnotSelectorTransform(knotLens(s.selectedContour, s.selectedPoint)))
    sceneHolder.selection = s.copy(selectedPoint = -1, multiSelectPoints = emptySet())
}

/** Takes both handles off the selected knot. */
fun EditFragment.clearCurveInOut() {
    val s = sceneHolder.selection
    applyChange(ClearCurveInOutAction(knotLens(s.selectedContour, s.selectedPoint), knotLens(s.selectedContour, s.selectedPoint)))
}

/** The selected element's contours, and what can be done to the selected one, below [anchor]. */
fun EditFragment.showOutlineMenu(anchor: View) {
    val iconSize = resources.getDimensionPixelSize(R.dimen.contourIconSize)
    AlightMenu(requireContext(), OutlineMenuBuilder(this, sceneHolder, iconSize, iconSize, resources.displayMetrics.density)::buildOutlineMenu)
        .showPopupFrom(anchor)
}

/** Keys the selected knots (or the selected knot's handles) at the playhead. */
fun EditFragment.addKeyframeToSelectedKnots() {
    val s = sceneHolder.selection
    applyChange(OutlineKeyframeSelectionMapper(s, s.selectedContour, this, sceneHolder.scene.framesPerHundredSeconds))
    selectedKnotPoints().let { logDebug(this, EditPointsRefreshLog(it, keyedAtCurrentFrame(it), this)) }
}

/** The points of the selected knots: the multi-selected ones of the selected contour, else the selected one. */
private fun EditFragment.selectedKnotPoints(): List<KeyableVector2D> {
    val s = sceneHolder.selection
    val knots = selectedElement()?.outline?.contours?.getOrNull(s.selectedContour)?.knots.orEmpty()
    val selected = s.multiSelectPoints.ifEmpty { setOf(s.selectedPoint) }
    return knots.filterIndexed { i, _ -> i in selected }.map { it.p }
}

/** How many of [points] have a keyframe on the playhead's frame. */
private fun EditFragment.keyedAtCurrentFrame(points: List<KeyableVector2D>): Int {
    val el = selectedElement() ?: return 0
    val fphs = sceneHolder.scene.framesPerHundredSeconds
    return points.count { p -> p.getKeyframesIfKeyed().any {
        ((el.startTime + it.time * (el.endTime - el.startTime)).toLong() * fphs / 100000).toInt() == EditFragmentHelper.currentFrame(this)
    } }
}

/** Every selected knot has a keyframe at the playhead. */
val EditFragment.activeKeyframeAtCurrentTime: Boolean
    get() = selectedKnotPoints().let { it.isNotEmpty() && keyedAtCurrentFrame(it) == it.size }

/** Some selected knots have a keyframe at the playhead, and some have none. */
val EditFragment.mixedActiveKeyframeAtCurrentTime: Boolean
    get() = selectedKnotPoints().let { keyedAtCurrentFrame(it) in 1 until it.size }
