/*
 * Supplies a reusable property reference that reads the KeyableFloat focusDistance from
 * CameraProperties and carries the getter's JVM signature for reflection.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.CameraProperties
import kotlin.jvm.internal.PropertyReference1Impl

private object FocusDistanceProperty : PropertyReference1Impl(CameraProperties::class.java, "focusDistance", "getFocusDistance()Lcom/prinovo/app/motion/scene/KeyableFloat;", 0) {
    /**
     * The cast fails for any receiver other than CameraProperties, null included.
     */
    override fun get(receiver: Any?): Any? = (receiver as CameraProperties).focusDistance
}
