/*
 * Reads the color Keyable of a KeyableEdgeDecoration through a one-argument property reference; a
 * receiver of any other type fails the cast.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableEdgeDecoration
import kotlin.jvm.internal.PropertyReference1Impl

internal object EdgeColorReader : PropertyReference1Impl(KeyableEdgeDecoration::class.java, "color", "getColor()Lcom/prinovo/app/motion/scene/Keyable;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as com.prinovo.app.motion.scene.KeyableEdgeDecoration).color
    }
}
