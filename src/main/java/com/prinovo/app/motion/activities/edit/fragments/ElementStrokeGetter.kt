/*
 * Property reference to SceneElement's stroke decoration; StrokeSizeScaler uses it as the root
 * step of the lens that reaches the stroke size.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.SceneElement
import kotlin.jvm.internal.PropertyReference1Impl

internal object ElementStrokeGetter : PropertyReference1Impl(SceneElement::class.java, "stroke", "getStroke()Lcom/prinovo/app/motion/scene/KeyableEdgeDecoration;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as com.prinovo.app.motion.scene.SceneElement).stroke
    }
}
