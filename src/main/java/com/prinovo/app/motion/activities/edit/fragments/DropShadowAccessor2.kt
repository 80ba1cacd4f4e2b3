/*
 * Property reference to SceneElement's dropShadow, typed as KeyableEdgeDecoration; get casts the
 * receiver to SceneElement and returns that decoration unchanged.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.SceneElement
import kotlin.jvm.internal.PropertyReference1Impl

internal object DropShadowAccessor2 : PropertyReference1Impl(SceneElement::class.java, "dropShadow", "getDropShadow()Lcom/prinovo/app/motion/scene/KeyableEdgeDecoration;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as com.prinovo.app.motion.scene.SceneElement).dropShadow
    }
}
