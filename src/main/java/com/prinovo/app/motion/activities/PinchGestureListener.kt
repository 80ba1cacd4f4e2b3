/*
 * Handles pinch gestures on the edit preview to scale all selected elements together about the
 * pinch focus. onScaleBegin claims the gesture, takes an undo snapshot and stores the focus as the
 * start point on the activity. Each onScale then scales the selection by that step's factor and
 * moves it with the focus, and onScaleEnd resets the activity's scale helper. All gesture state
 * lives in EditActivity fields, so begin must run before any scale step.
 */
package com.prinovo.app.motion.activities

import android.view.SurfaceView
import com.prinovo.motioz.R.id as ViewIds
import app.net.logDebug
import app.preview.gesture.PreviewCoordinates
import com.prinovo.app.motion.scene.KeyableFloat
import com.prinovo.app.motion.scene.SceneElementType
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.locationScaledBy
import com.prinovo.app.motion.scene.scaleBy
import com.prinovo.app.motion.scene.scaledBy
import com.prinovo.app.motion.scene.translatedBy
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.motioz.R
import android.view.ScaleGestureDetector as ScaleDetector

class PinchGestureListener(private val activity: EditActivity) : ScaleDetector.SimpleOnScaleGestureListener()
{
    override fun onScaleEnd(detector: ScaleDetector?) {
        activity.scaleHelper.reset()
    }

    override fun onScale(detector: ScaleDetector): Boolean
    {
        if(activity.sceneHolder.scene == null) return false
        logDebug(this) {
            val multiSelectDragInProgress = activity.multiSelectDragInProgress
            val multiSelectScaleInProgress = activity.multiSelectScaleInProgress
            "previewTouchGestureDetector:onScale multiSelectDragInProgress=$multiSelectDragInProgress multiSelectScaleInProgress=$multiSelectScaleInProgress detector.scaleFactor=${detector.scaleFactor}"
        }
        // Scales only while this listener's scale is active and no multi-select drag runs. dx/dy
        // measure focus movement per step: the start point is overwritten each time, so a focus
        // going from 100 to 105 gives dx 5, and the next step measures from 105.
        if (activity.multiSelectScaleInProgress && !activity.multiSelectDragInProgress) {
            val dx = detector.focusX - activity.gestureStartX
            val dy = detector.focusY - activity.gestureStartY
            activity.gestureStartX = detector.focusX
            activity.gestureStartY = detector.focusY
            val (x,y) = PreviewCoordinates.toScenePoint(activity.sceneHolder, detector.focusX, detector.focusY, activity.findViewById<SurfaceView>(ViewIds.surfaceView))
            val scene = activity.sceneHolder.scene
            scene.elements.filter {
                activity.sceneHolder.selection.selectedElements.contains(it.id)
            }.forEach {
                val pivot = it.transform.pivot.valueAtTime(0f)
                // Cameras zoom by scaling field of view instead of transform scale, but their
                // location still goes through the chain below.
                val scaledElem = if(it.type == SceneElementType.Camera) {
                    it.copy(cameraProperties = it.cameraProperties.copy(fov = it.cameraProperties.fov.scaleBy(detector.scaleFactor) as KeyableFloat))
                } else {
                    it.copy(transform = it.transform.scaledBy(detector.scaleFactor,detector.scaleFactor))
                }
                // Shifts the element so the scene focus is the origin, offsets by its pivot at
                // time 0, scales its location by the factor, removes the pivot offset, then moves
                // back to the focus plus this step's movement, so elements spread from or gather
                // toward the pinch point.
                val newElem = scaledElem.copy(transform = scaledElem.transform
                        .translatedBy(-x, -y)
                        .translatedBy(pivot)
                        .locationScaledBy(Vector2D(detector.scaleFactor, detector.scaleFactor))
                        .translatedBy(Vector2D(-pivot.x, -pivot.y))
                        .translatedBy(x + dx,y+ dy))
                activity.sceneHolder.update(newElem)
            }
        }
        return true
    }

    override fun onScaleBegin(detector: ScaleDetector): Boolean {
        logDebug(this) {
        "previewTouchGestureDetector:onScaleBegin inDragGesture=${activity.multiSelectDragInProgress} inScaleGesture=${activity.multiSelectScaleInProgress}"
        }
        // A drag already running on a single selection keeps the gesture, so the pinch is
        // declined.
        if(activity.multiSelectDragInProgress && activity.dragHelper.isActive() && !activity.sceneHolder.selection.isMultiSelect) {
            return false
        }
        activity.dragHelper.start()
        // The snapshot is taken before any element changes, so the whole pinch can be undone as
        // one step.
        activity.undoSnapshot = activity.undoManager.snapshot()
        activity.sceneHolder.editMode = R.id.editmode_hidden_selection
        activity.multiSelectScaleInProgress = true
        activity.gestureStartX = detector.focusX
        activity.gestureStartY = detector.focusY
        return true
    }
}
