package com.prinovo.app.motion.scene

import kotlin.math.tan

/** The scene's main camera: its first camera element. */
fun getMainCameraId(scene: Scene): Long? = scene.elements.firstOrNull { it.type == SceneElementType.Camera }?.id

/** The camera that films the scene at [time] (milliseconds): the topmost visible camera element shown then. */
fun getActiveCameraAtTime(scene: Scene, time: Int): SceneElement? =
    scene.elements.lastOrNull { it.type == SceneElementType.Camera && !it.hidden && time >= it.startTime && time < it.endTime }

/**
 * How the camera shows things at depth [z] at [time] (milliseconds): the point the camera is
 * located at goes to the middle of the scene, turned against the camera's rotation and scaled by
 * perspective. With the camera at depth 0, depth 0 is shown at its size; the camera's field of
 * view sets how strongly size falls off with depth. Null for depths at or behind the camera.
 */
fun getCameraTransform(cameraEl: SceneElement, scene: Scene, time: Int, z: Float): Transform? {
    val frac = cameraEl.fractionalTime(time)
    val cam = cameraEl.transform.valueAtTime(frac)
    val fov = cameraEl.cameraProperties.fov.valueAtTime(frac)
    val focal = (scene.height / 2f) / tan(Math.toRadians(fov / 2.0)).toFloat()
    val depth = focal + (z - cam.location.z)
    if (depth <= 0f) return null
    val s = focal / depth
    return Transform(
        location = Vector3D(scene.width / 2f, scene.height / 2f, 0f),
        pivot = Vector2D(cam.location.x, cam.location.y),
        scale = Vector2D(s, s),
        rotation = -cam.rotation,
    )
}
