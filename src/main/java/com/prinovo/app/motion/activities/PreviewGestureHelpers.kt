package com.prinovo.app.motion.activities

/** Whether a drag of the selection on the preview is under way; a pinch starts one too. */
class DragHelper {
    private var active = false
    fun isActive() = active
    fun start() { active = true }
    fun stop() { active = false }
}

/** Ends a pinch of the selection on the preview: the drag it started ends and the selection shows again. */
class ScaleHelper(private val activity: EditActivity) {
    fun reset() {
        activity.multiSelectScaleInProgress = false
        activity.dragHelper.stop()
        activity.sceneHolder.editMode = 0
        activity.undoSnapshot = null
    }
}
