package com.prinovo.app.motion.scene

/** Whether [layer] is the layer with id [parentId]. */
fun directParent(layer: SceneElement, parentId: Long?): Boolean = layer.id == parentId

/** Whether the element [ancestorId] is above [layer] in its chain of parents. */
fun indirectParent(layer: SceneElement, scene: Scene, ancestorId: Long): Boolean {
    val seen = HashSet<Long>()
    var parentId = layer.parent
    while (parentId != null && seen.add(parentId)) {
        if (parentId == ancestorId) return true
        parentId = elementById(scene, parentId)?.parent
    }
    return false
}

/** [inner] placed by [outer]: what [inner] does, then what [outer] does. */
private fun combine(outer: Transform, inner: Transform): Transform {
    val p = floatArrayOf(inner.location.x, inner.location.y)
    outer.matrix.mapPoints(p)
    return Transform(
        location = Vector3D(p[0], p[1], outer.location.z + inner.location.z),
        pivot = inner.pivot,
        scale = Vector2D(outer.scale.x * inner.scale.x, outer.scale.y * inner.scale.y),
        rotation = outer.rotation + inner.rotation,
        opacity = outer.opacity * inner.opacity,
    )
}

/**
 * What the element's parents (its parent, that one's parent, ...) do to it at [fracTime], a
 * fraction of the element's own span. Identity when it has no parent.
 */
fun getParentTransform(el: SceneElement, scene: Scene, fracTime: Float): Transform {
    val time = sceneTimeFromLocalTime(el, fracTime)
    var result = Transform.IDENTITY
    val seen = HashSet<Long>()
    var parent = el.parent?.let { elementById(scene, it) }
    while (parent != null && seen.add(parent.id)) {
        result = combine(parent.transform.valueAtTime(parent.fractionalTime(time)), result)
        parent = parent.parent?.let { elementById(scene, it) }
    }
    return result
}

/**
 * The element as the preview shows it at [fracTime]: its own transform placed by its parents and,
 * when [mode] looks through the camera, by the active camera. The result holds still (unkeyed).
 */
fun applyCameraAndParenting(el: SceneElement, scene: Scene, fracTime: Float, mode: app.preview.gesture.PreviewMode): SceneElement {
    val own = el.transform.valueAtTime(fracTime)
    var t = combine(getParentTransform(el, scene, fracTime), own)
    val time = sceneTimeFromLocalTime(el, fracTime)
    val camera = if (mode.isEnabled()) getActiveCameraAtTime(scene, time) else null
    if (camera != null && camera.id != el.id) getCameraTransform(camera, scene, time, t.location.z)?.let { t = combine(it, t) }
    return el.copy(transform = t.asKeyable())
}
