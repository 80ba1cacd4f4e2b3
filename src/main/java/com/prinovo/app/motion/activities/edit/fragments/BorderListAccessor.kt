/*
 * A property reference to SceneElement's borders; get casts the receiver to SceneElement, so a
 * receiver of another type throws ClassCastException.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.SceneElement
import kotlin.jvm.internal.PropertyReference1Impl

internal object BorderListAccessor : PropertyReference1Impl(SceneElement::class.java, "borders", "getBorders()Ljava/util/List;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as com.prinovo.app.motion.scene.SceneElement).borders
    }
}
