package app.preview.gesture

import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Transform
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.app.motion.scene.getActiveCameraAtTime
import com.prinovo.app.motion.scene.getCameraTransform
import com.prinovo.app.motion.scene.getParentTransform
import com.prinovo.app.motion.scene.valueAtTime
import kotlin.math.cos
import kotlin.math.sin

/**
 * Rotates this vector by camera rotation minus parent and element rotation, then scales it by the
 * camera scale and the element's mean scale. Camera terms apply only when the preview mode enables
 * them.
 */
fun Vector2D.transformForPreview(
    scene: Scene,
    el: SceneElement,
    frame: Int,
    userPreviewMode: PreviewMode,
    applyRotationAndScale: Boolean
): Vector2D {
    // 0. Check if Camera Projection is enabled
    val cameraEnabled = userPreviewMode.isEnabled()
    val cameraEl = if (cameraEnabled) {
        getActiveCameraAtTime(scene, frame)
    } else null

    val cameraId = cameraEl?.id ?: 0L

    // 1. Z position used for the camera projection
    val fracTime = el.fractionalTime(frame)
    val isCamera = (el.id == cameraId) && cameraEnabled

    // The active camera is projected at depth zero rather than at its own z.
    val effectiveZ = if (isCamera) {
        // The active camera itself is projected at depth zero
        0f
    } else {
        el.transform.location.valueAtTime(fracTime).z
    }

    // 2. Get Camera Transform (identity when no camera is active)
    val camTr = (if (cameraEl != null) {
        getCameraTransform(cameraEl, scene, frame, effectiveZ)
    } else null) ?: Transform.IDENTITY

    // 3. Get Parent Transform
    val parentTr = if (el.parent != null) {
        getParentTransform(el, scene, fracTime)
    } else Transform.IDENTITY

    // 4. Element's own uniform scale and rotation
    val scaleInv = if (applyRotationAndScale) {
        val s = el.transform.scale.valueAtTime(fracTime)
        (s.x + s.y) / 2.0f
    } else 1.0f

    val rotInv = if (applyRotationAndScale) {
        el.transform.rotation.valueAtTime(fracTime)
    } else 0.0f

    // 5. Rotate by the camera rotation minus parent and element rotation (degrees to radians)
    val deltaRot = camTr.rotation - parentTr.rotation - rotInv
    // Degrees to radians, so 90 becomes about 1.5708.
    val rotRad = deltaRot * 0.01745329252
    val cosR = cos(rotRad).toFloat()
    val sinR = sin(rotRad).toFloat()
    val rotated = Vector2D(x * cosR - y * sinR, x * sinR + y * cosR)

    // 6. Apply the camera scale, then the element scale
    val camS = camTr.scale
    val scaled = Vector2D(rotated.x * camS.x, rotated.y * camS.y)

    return Vector2D(scaled.x * scaleInv, scaled.y * scaleInv)
}
