/*
 * Property reference to a KeyableEdgeDecoration's size Keyable; get casts the receiver to
 * KeyableEdgeDecoration and returns its size unchanged.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableEdgeDecoration
import kotlin.jvm.internal.PropertyReference1Impl

internal object EdgeSizeGetter : PropertyReference1Impl(KeyableEdgeDecoration::class.java, "size", "getSize()Lcom/prinovo/app/motion/scene/Keyable;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as com.prinovo.app.motion.scene.KeyableEdgeDecoration).size
    }
}
