/*
 * Reads the dropShadow edge decoration of a SceneElement through a property reference object,
 * which is usable wherever a one-argument KProperty1 is expected.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.SceneElement
import kotlin.jvm.internal.PropertyReference1Impl

internal object DropShadowGetter2 : PropertyReference1Impl(SceneElement::class.java, "dropShadow", "getDropShadow()Lcom/prinovo/app/motion/scene/KeyableEdgeDecoration;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as com.prinovo.app.motion.scene.SceneElement).dropShadow
    }
}
