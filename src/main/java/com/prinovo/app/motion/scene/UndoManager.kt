package com.prinovo.app.motion.scene

/** A project state the undo manager can return to, and the serial that names it. */
data class UndoSnapshot(val scene: Scene, val serial: Int)

/**
 * Undo and redo of the project held by [holder]: every change of the project is one step.
 * Selection and edit-mode changes are no steps.
 */
class UndoManager(private val holder: SceneHolder) {
    private val undoStack = ArrayList<UndoSnapshot>()
    private val redoStack = ArrayList<UndoSnapshot>()
    private var current = UndoSnapshot(holder.rootScene, 0)
    private var nextSerial = 1
    private var restoring = false

    init {
        holder.subscribe { state ->
            if (!restoring && state.rootScene != current.scene) {
                undoStack.add(current)
                redoStack.clear()
                current = UndoSnapshot(state.rootScene, nextSerial++)
            }
        }
    }

    val canUndo get() = undoStack.isNotEmpty()
    val canRedo get() = redoStack.isNotEmpty()

    fun currentSerial() = current.serial

    /** The current state, to compare with or return to after a gesture. */
    fun snapshot() = current

    fun undo() {
        if (undoStack.isEmpty()) return
        redoStack.add(current)
        restore(undoStack.removeAt(undoStack.lastIndex))
    }

    fun redo() {
        if (redoStack.isEmpty()) return
        undoStack.add(current)
        restore(redoStack.removeAt(redoStack.lastIndex))
    }

    private fun restore(snapshot: UndoSnapshot) {
        current = snapshot
        restoring = true
        try {
            holder.rootScene = snapshot.scene
        } finally {
            restoring = false
        }
    }
}
