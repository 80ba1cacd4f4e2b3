/*
 * Property reference whose get returns a SceneElement's dropShadow KeyableEdgeDecoration; the
 * receiver must be a SceneElement, or the cast throws.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.SceneElement
import kotlin.jvm.internal.PropertyReference1Impl

internal object DropShadowReader : PropertyReference1Impl(SceneElement::class.java, "dropShadow", "getDropShadow()Lcom/prinovo/app/motion/scene/KeyableEdgeDecoration;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as com.prinovo.app.motion.scene.SceneElement).dropShadow
    }
}
