/*
 * Property reference to a KeyableEdgeDecoration's color, which is a Keyable; get casts the
 * receiver to KeyableEdgeDecoration and returns that keyable color.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableEdgeDecoration
import kotlin.jvm.internal.PropertyReference1Impl

internal object EdgeColorGetter : PropertyReference1Impl(KeyableEdgeDecoration::class.java, "color", "getColor()Lcom/prinovo/app/motion/scene/Keyable;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as com.prinovo.app.motion.scene.KeyableEdgeDecoration).color
    }
}
