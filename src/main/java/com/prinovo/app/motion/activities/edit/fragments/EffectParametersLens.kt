/*
 * A property-reference object for the parameters getter of KeyableVisualEffectRef. get casts its
 * receiver to that type, so any other receiver throws ClassCastException, and INSTANCE is one
 * shared object.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import kotlin.jvm.internal.PropertyReference1Impl

internal class EffectParametersLens : PropertyReference1Impl(
    KeyableVisualEffectRef::class.java, "parameters", "getParameters()Ljava/util/Map;", 0
) {

    override fun get(receiver: Any?): Any? {
        return (receiver as KeyableVisualEffectRef).parameters
    }

    companion object {
        @JvmField
        val INSTANCE = EffectParametersLens()
    }
}
