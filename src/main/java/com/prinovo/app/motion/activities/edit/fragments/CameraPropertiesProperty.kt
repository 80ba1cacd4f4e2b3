/*
 * Supplies a reusable property reference that reads cameraProperties from a SceneElement and
 * carries the getter's JVM signature for reflection.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.SceneElement
import kotlin.jvm.internal.PropertyReference1Impl

private object CameraPropertiesProperty : PropertyReference1Impl(SceneElement::class.java, "cameraProperties", "getCameraProperties()Lcom/prinovo/app/motion/scene/CameraProperties;", 0) {
    /**
     * The cast fails for any receiver that is not a SceneElement, null included.
     */
    override fun get(receiver: Any?): Any? = (receiver as SceneElement).cameraProperties
}
