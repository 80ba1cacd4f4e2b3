/*
 * A property-reference object for the keyable vec2DValue of KeyableUserParameterValue. get casts
 * its receiver to that type, so any other receiver throws ClassCastException, and INSTANCE is one
 * shared object.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import kotlin.jvm.internal.PropertyReference1Impl

internal class Vec2DValueProperty : PropertyReference1Impl(
    KeyableUserParameterValue::class.java, "vec2DValue", "getVec2DValue()Lcom/prinovo/app/motion/scene/Keyable;", 0
) {

    override fun get(receiver: Any?): Any? {
        return (receiver as KeyableUserParameterValue).vec2DValue
    }

    companion object {
        @JvmField
        val INSTANCE = Vec2DValueProperty()
    }
}
