/*
 * Undoes the last edit, then copies the undo manager's resulting serial into the scene holder.
 */
package com.prinovo.app.motion.activities

class UndoAndSyncRunnable(private val activity: EditActivity) : Runnable {
    override fun run() {
        activity.undoManager.undo()
        activity.sceneHolder.editingSerial = activity.undoManager.currentSerial()
    }
}
