/*
 * Property reference for CameraProperties.focusDepthOfField, whose JVM signature returns a
 * KeyableFloat; get casts the receiver to CameraProperties, so other receivers throw
 * ClassCastException.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.CameraProperties
import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to CameraProperties.focusDepthOfField
internal object FocusDepthOfFieldProperty : PropertyReference1Impl(CameraProperties::class.java, "focusDepthOfField", "getFocusDepthOfField()Lcom/prinovo/app/motion/scene/KeyableFloat;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as CameraProperties).focusDepthOfField
    }
}
