/*
 * A property-reference object for KeyableVisualEffectRef.parameters. get casts the receiver to
 * that type and returns its parameters map, any other receiver throws ClassCastException, and
 * INSTANCE is shared.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import kotlin.jvm.internal.PropertyReference1Impl

internal class EffectParametersProperty : PropertyReference1Impl(
    KeyableVisualEffectRef::class.java, "parameters", "getParameters()Ljava/util/Map;", 0
) {

    override fun get(receiver: Any?): Any? {
        return (receiver as KeyableVisualEffectRef).parameters
    }

    companion object {
        @JvmField
        val INSTANCE = EffectParametersProperty()
    }
}
