/*
 * Property reference that reads the borders list from a SceneElement through the getBorders
 * getter; a receiver that is not a SceneElement fails the cast.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.SceneElement
import kotlin.jvm.internal.PropertyReference1Impl

internal object BordersGetter : PropertyReference1Impl(SceneElement::class.java, "borders", "getBorders()Ljava/util/List;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as com.prinovo.app.motion.scene.SceneElement).borders
    }
}
