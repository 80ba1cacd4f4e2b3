/*
 * Property reference to SceneElement's stroke; its returnType types the lens root that
 * ColorPickerLauncher builds from SceneElement to the stroke color.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.SceneElement
import kotlin.jvm.internal.PropertyReference1Impl

internal object StrokeGetter : PropertyReference1Impl(SceneElement::class.java, "stroke", "getStroke()Lcom/prinovo/app/motion/scene/KeyableEdgeDecoration;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as com.prinovo.app.motion.scene.SceneElement).stroke
    }
}
