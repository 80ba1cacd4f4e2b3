/*
 * Property reference to a KeyableEdgeDecoration's size; StrokeSizeScaler uses it as the lens step
 * after the stroke, and that step is the value it rewrites.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableEdgeDecoration
import kotlin.jvm.internal.PropertyReference1Impl

internal object StrokeSizeGetter : PropertyReference1Impl(KeyableEdgeDecoration::class.java, "size", "getSize()Lcom/prinovo/app/motion/scene/Keyable;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as com.prinovo.app.motion.scene.KeyableEdgeDecoration).size
    }
}
