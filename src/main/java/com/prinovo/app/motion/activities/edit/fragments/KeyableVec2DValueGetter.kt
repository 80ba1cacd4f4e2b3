/*
 * Acts as a reflective property reference to KeyableUserParameterValue.vec2DValue, a Keyable per
 * its signature string; get casts the receiver, so null or another type throws.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import kotlin.jvm.internal.PropertyReference1Impl

private object KeyableVec2DValueGetter : PropertyReference1Impl(KeyableUserParameterValue::class.java, "vec2DValue", "getVec2DValue()Lcom/prinovo/app/motion/scene/Keyable;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as KeyableUserParameterValue).`vec2DValue`
    }
}
