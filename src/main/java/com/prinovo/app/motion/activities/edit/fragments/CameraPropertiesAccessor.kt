/*
 * Exposes SceneElement.cameraProperties as a Kotlin property reference; get casts its receiver to
 * SceneElement, so a receiver of any other type throws ClassCastException.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.SceneElement
import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to SceneElement.cameraProperties
internal object CameraPropertiesAccessor : PropertyReference1Impl(SceneElement::class.java, "cameraProperties", "getCameraProperties()Lcom/prinovo/app/motion/scene/CameraProperties;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as SceneElement).cameraProperties
    }
}
