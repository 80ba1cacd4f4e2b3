package app.preview.gesture

import android.view.View
import com.prinovo.app.motion.scene.SceneHolder
import com.prinovo.app.motion.scene.Vector2D

/**
 * How the preview shows the scene: moved by [pan] and enlarged by [zoom] over the fitted view, and
 * through the scene's camera or not. [previous] is the view a two-finger double tap brings back.
 */
data class PreviewMode(
    val pan: Vector2D = Vector2D.ZERO,
    val zoom: Float = 1f,
    val camera: Boolean = true,
    val previous: PreviewMode? = null,
) {
    /** The scene fits the view: nothing is zoomed or moved. */
    val isFit get() = pan == Vector2D.ZERO && zoom == 1f

    /** Whether the preview looks through the active camera. */
    fun isEnabled() = camera

    companion object {
        fun defaultMode() = PreviewMode()
    }
}

/** Reads and changes the user's preview view. */
object PreviewCoordinates {
    const val minZoom = 0.25f
    const val maxZoom = 16f

    fun panOf(mode: PreviewMode) = mode.pan
    fun zoomOf(mode: PreviewMode) = mode.zoom
    fun getPreviewScale(mode: PreviewMode) = zoomOf(mode)
    fun withPan(mode: PreviewMode, pan: Vector2D) = mode.copy(pan = pan)
    fun withPanAndZoom(mode: PreviewMode, pan: Vector2D, zoom: Float) = mode.copy(pan = pan, zoom = zoom)

    /** The fitted view, remembering [mode] so that it can be brought back. */
    fun defaultOf(mode: PreviewMode) = PreviewMode(camera = mode.camera, previous = mode.copy(previous = null))

    /** The view [mode] was reset from, or [mode] when there is none. */
    fun restored(mode: PreviewMode) = mode.previous?.copy(camera = mode.camera) ?: mode

    /**
     * The scene point under ([x], [y]) of [view], which shows the scene fitted and centred, moved
     * by the pan and enlarged by the zoom about the view's centre.
     */
    fun toScenePoint(holder: SceneHolder, x: Float, y: Float, view: View): Vector2D {
        val scene = holder.scene
        val fit = minOf(view.width / scene.width.toFloat(), view.height / scene.height.toFloat())
        val centre = Vector2D(view.width / 2f, view.height / 2f)
        return ((Vector2D(x, y) - centre) / holder.userPreviewMode.zoom - holder.userPreviewMode.pan) / fit + Vector2D(scene.width / 2f, scene.height / 2f)
    }
}
