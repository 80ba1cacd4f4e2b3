/*
 * A property-reference object for the keyable vec3DValue of KeyableUserParameterValue. get casts
 * its receiver to that type, so any other receiver throws ClassCastException, and INSTANCE is one
 * shared object.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import kotlin.jvm.internal.PropertyReference1Impl

internal class Vec3DValueProperty : PropertyReference1Impl(
    KeyableUserParameterValue::class.java, "vec3DValue", "getVec3DValue()Lcom/prinovo/app/motion/scene/Keyable;", 0
) {

    override fun get(receiver: Any?): Any? {
        return (receiver as KeyableUserParameterValue).vec3DValue
    }

    companion object {
        @JvmField
        val INSTANCE = Vec3DValueProperty()
    }
}
