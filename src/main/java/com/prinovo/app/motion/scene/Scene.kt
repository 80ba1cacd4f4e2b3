package com.prinovo.app.motion.scene

import android.net.Uri
import com.prinovo.app.motion.lens.IndexLens
import com.prinovo.app.motion.lens.KeyablePathRoot
import com.prinovo.app.motion.lens.Lens
import com.prinovo.app.motion.lens.times
import kotlin.reflect.typeOf

/** The project file format this version writes; older files are upgraded on load. */
const val CURRENT_FORMAT_VERSION = 105

/**
 * A project, or a scene nested in an element. Times are in milliseconds; the frame rate is given
 * as frames per hundred seconds (3000 is 30 fps).
 */
data class Scene(
    val title: String = "",
    val formatVersion: Int = CURRENT_FORMAT_VERSION,
    val type: SceneType = SceneType.SCENE,
    val width: Int,
    val height: Int,
    val previewWidth: Int = width,
    val previewHeight: Int = height,
    val framesPerHundredSeconds: Int = 3000,
    val totalTime: Int = 0,
    val elements: List<SceneElement> = emptyList(),
    val background: SolidColor = SolidColor.BLACK,
    val mediaInfo: Map<Uri, MediaUriInfo> = emptyMap(),
    val modifiedTime: Long = 0L,
    val thumbnailTime: Int = -1,
    val precomposeType: PrecomposeType = PrecomposeType.DYNAMIC,
    val reTimingMethod: ReTimingMethod = ReTimingMethod.OFF,
    val freezeFrame: Int = 0,
    val selectedFreezeFrame: Int = 0,
    val reTimingInMark: Int = 0,
    val reTimingOutMark: Int = 0,
    val bookmarks: Map<Int, SceneBookmark> = emptyMap(),
)

val EMPTY_SCENE = Scene(width = 0, height = 0)

/** The scene's length in milliseconds. */
val Scene.duration: Int get() = totalTime

fun elementById(scene: Scene, id: Long): SceneElement? = scene.elements.firstOrNull { it.id == id }

/** A copy with the element of the same id replaced by [element]. */
fun Scene.copyUpdatingElement(element: SceneElement) = copy(elements = elements.map { if (it.id == element.id) element else it })

/** A copy with every element replaced by what [f] gives for it. */
fun Scene.copyUpdatingElements(f: (SceneElement) -> SceneElement) = copy(elements = elements.map(f))

/** A copy with each element replaced by the one of [updated] with its id, if any (the last when several). */
fun Scene.copyUpdatingElements(updated: List<SceneElement>) =
    copyUpdatingElements { el -> updated.lastOrNull { it.id == el.id } ?: el }

/**
 * Calls [action] for every element of the scene and of the scenes nested in its elements, with a
 * lens that leads from this scene to that element.
 */
fun Scene.forEachElementRecursiveWithLens(action: (SceneElement, Lens<Scene, SceneElement>) -> Unit) {
    fun visit(scene: Scene, prefix: Lens<Scene, Scene>?) {
        scene.elements.forEachIndexed { i, element ->
            val elements = prefix?.let { it * Scene::elements }
                ?: KeyablePathRoot(Scene::class, typeOf<List<SceneElement>>(), Scene::elements)
            val lens = elements * IndexLens<SceneElement>(i)
            action(element, lens)
            if (element.type == SceneElementType.Scene) visit(element.nestedScene, lens * SceneElement::nestedScene)
        }
    }
    visit(this, null)
}

/** Ids of the effects used in the scene and its nested scenes. */
fun effectIdsSequence(scene: Scene): Sequence<String> = scene.elements.asSequence().flatMap { el ->
    el.visualEffects.values.asSequence().map { it.id } + effectIdsSequence(el.nestedScene)
}

/** The media the scene and its nested scenes use, other than media inside a project package. */
fun externalMediaSequence(scene: Scene): Sequence<Uri> = scene.elements.asSequence().flatMap { el ->
    sequenceOf(el.fillImage, el.fillVideo, el.src).filterNotNull().filter { it.scheme != "amproj" } + externalMediaSequence(el.nestedScene)
}

/** The scene with every media uri, nested scenes included, replaced by what [f] gives for it. */
fun remapMediaUris(scene: Scene, f: (Uri) -> Uri): Scene = scene.copy(elements = scene.elements.map { el ->
    el.copy(fillImage = el.fillImage?.let(f), fillVideo = el.fillVideo?.let(f), src = el.src?.let(f), nestedScene = remapMediaUris(el.nestedScene, f))
})

/** Selection in the editor: elements, and within the selected shape a contour, point and handle. */
data class SceneSelection(
    val selectedElements: Set<Long> = emptySet(),
    val directSelection: Long? = null,
    val selectedContour: Int = -1,
    val selectedPoint: Int = -1,
    val selectedHandle: ControlHandle = ControlHandle.MAIN,
    val selectedHandleIndex: Int? = null,
    val multiSelectPoints: Set<Int> = emptySet(),
) {
    val isMultiSelect: Boolean get() = selectedElements.size > 1
    val selectedElement: Long? get() = selectedElements.singleOrNull()

    fun isElementDirectlySelected(id: Long) = directSelection == id
}

val EMPTY_SCENE_SELECTION = SceneSelection()

