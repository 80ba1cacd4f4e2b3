package com.prinovo.app.motion.scene

import app.preview.gesture.PreviewMode

/** How the editor draws and handles touches: one of the R.id.editmode_* ids, 0 for none. */
data class EditEnv(val editMode: Int = 0)

/**
 * What the editor shows at one moment: the project ([rootScene]), the path of element ids to the
 * nested scene being edited (empty for the project itself), the selection and the edit mode.
 */
data class SceneHolderState(
    val rootScene: Scene,
    val nestedPath: List<Long> = emptyList(),
    val selection: SceneSelection = EMPTY_SCENE_SELECTION,
    val editEnv: EditEnv = EditEnv(),
    /** How the user has zoomed and moved the preview. */
    val userPreviewMode: PreviewMode = PreviewMode(),
) {
    /** The scene being edited: the project, or the scene nested along [nestedPath]. */
    val scene: Scene
        get() = nestedPath.fold(rootScene) { s, id -> elementById(s, id)?.nestedScene ?: s }
}

/** Places [scene] at the end of [path] inside [root]. */
private fun withNestedScene(root: Scene, path: List<Long>, scene: Scene): Scene {
    if (path.isEmpty()) return scene
    val el = elementById(root, path[0]) ?: return root
    return root.copyUpdatingElement(el.copy(nestedScene = withNestedScene(el.nestedScene, path.drop(1), scene)))
}

/** The editor's state; every change is told to the subscribers, on the caller's thread. */
class SceneHolder(scene: Scene) {
    var state = SceneHolderState(scene)
        set(value) {
            if (value == field) return
            field = value
            listeners.toList().forEach { it(value) }
        }

    private val listeners = ArrayList<(SceneHolderState) -> Unit>()

    /** Serial of the undo state the editor shows (the undo manager's currentSerial()). */
    var editingSerial = 0

    var rootScene: Scene
        get() = state.rootScene
        set(value) { state = state.copy(rootScene = value) }

    var scene: Scene
        get() = state.scene
        set(value) { state = state.copy(rootScene = withNestedScene(state.rootScene, state.nestedPath, value)) }

    var selection: SceneSelection
        get() = state.selection
        set(value) { state = state.copy(selection = value) }

    var editEnv: EditEnv
        get() = state.editEnv
        set(value) { state = state.copy(editEnv = value) }

    var userPreviewMode: PreviewMode
        get() = state.userPreviewMode
        set(value) { state = state.copy(userPreviewMode = value) }

    var editMode: Int
        get() = state.editEnv.editMode
        set(value) { editEnv = editEnv.copy(editMode = value) }

    /** Replaces the element of the same id in the scene being edited. */
    fun update(element: SceneElement) {
        scene = scene.copyUpdatingElement(element)
    }

    fun subscribe(listener: (SceneHolderState) -> Unit) {
        listeners.add(listener)
    }

    fun unsubscribe(listener: (SceneHolderState) -> Unit) {
        listeners.remove(listener)
    }
}

val SceneHolder.isEditingNestedScene: Boolean get() = state.nestedPath.isNotEmpty()

val SceneHolder.hasActiveReTiming: Boolean get() = scene.reTimingMethod != ReTimingMethod.OFF
