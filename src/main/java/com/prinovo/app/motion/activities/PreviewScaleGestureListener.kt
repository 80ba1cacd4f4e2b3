/*
 * Turns pinch gestures on the preview into edits of the selected scene element. onScaleBegin does
 * nothing while a drag is running; otherwise it hides the selection, sets the in-scale flag and
 * records the focus point. onScale then resizes the element, moves it by how far the focus moved
 * and stores the new focus each time, and pushes the result to the scene view. onScaleEnd tells
 * the preview controller the scale is over. The gesture flags and last focus coordinates are read
 * and written through the activity.
 */
package com.prinovo.app.motion.activities

import com.prinovo.app.motion.scene.SceneElementType
import com.prinovo.app.motion.scene.locationScaledBy
import com.prinovo.app.motion.scene.scaleBy
import com.prinovo.app.motion.scene.scaledBy
import com.prinovo.app.motion.scene.translatedBy
import com.prinovo.motioz.R
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import gesture.ScaleGestureDetector
import app.net.logDebug
class PreviewScaleGestureListener(private val activity: EditActivity) : ScaleGestureDetector.ScaleGestureListener() {
    override fun onScaleEnd(detector: ScaleGestureDetector?) {
        previewController(activity).endScale()
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        logDebug(this, ScaleGestureLog(activity, detector))
        // Scale events are dropped unless this listener began the scale and no drag is running;
        // with nothing selected, the focus is also left unchanged.
        if (isInScaleGesture(activity) && !isInDragGesture(activity)) {
            val selected = EditFragmentHelper.selectedElement(activity)

            if (selected != null) {
                // The focus movement since the last event becomes a translation. The stored focus
                // is updated before the code below reads it, so the later steps use the current
                // focus.
                val dx = detector.focusX - lastFocusX(activity)
                val dy = detector.focusY - lastFocusY(activity)
                setLastFocusX(activity, detector.focusX)
                setLastFocusY(activity, detector.focusY)
                // A camera gets its field of view scaled; any other element gets its transform
                // scaled by the same factor on both axes.
                var updated = if (selected.type == SceneElementType.Camera) {
                    selected.copy(cameraProperties = selected.cameraProperties.copy(
                            fov = selected.cameraProperties.fov scaleBy detector.scaleFactor))
                } else {
                    selected.copy(transform = selected.transform.scaledBy(detector.scaleFactor, detector.scaleFactor))
                }
                updated = updated.copy(transform = updated.transform.translatedBy(dx, dy))
                // Non-camera elements are shifted so the focus is at the origin, put through
                // locationScaledBy and shifted back, which centres that step on the pinch focus
                // instead of the origin.
                if (updated.type != SceneElementType.Camera) {
                    updated = updated.copy(transform = updated.transform.translatedBy(-lastFocusX(activity), -lastFocusY(activity)))
                    updated = updated.copy(transform = updated.transform.locationScaledBy(detector.scaleFactor, detector.scaleFactor))
                    updated = updated.copy(transform = updated.transform.translatedBy(lastFocusX(activity), lastFocusY(activity)))
                }
                sceneView(activity).update(updated)
            }
        }

        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        logDebug(this, ScaleBeginLog(activity))

        // While a drag is in progress, this returns false without hiding the selection or changing
        // any gesture state.
        if (isInDragGesture(activity)) {
            return false
        } else {
            // Hide the selection while scaling.
            sceneView(activity).setEditMode(R.id.editmode_hidden_selection)

            // Seeding the focus here makes the first onScale measure its translation from the
            // pinch start rather than from an old point.
            setInScaleGesture(activity, true)
            setLastFocusX(activity, detector.focusX)
            setLastFocusY(activity, detector.focusY)
        }

        return true
    }
}
