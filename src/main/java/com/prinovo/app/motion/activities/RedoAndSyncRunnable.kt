/*
 * Redoes the last undone edit, then copies the undo manager's resulting serial into the scene
 * holder.
 */
package com.prinovo.app.motion.activities

class RedoAndSyncRunnable(private val activity: EditActivity) : Runnable {
    override fun run() {
        activity.undoManager.redo()
        activity.sceneHolder.editingSerial = activity.undoManager.currentSerial()
    }
}
