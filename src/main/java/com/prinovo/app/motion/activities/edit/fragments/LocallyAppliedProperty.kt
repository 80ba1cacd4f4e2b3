/*
 * A property-reference object for the locallyApplied Boolean of KeyableVisualEffectRef. get casts
 * its receiver to that type, so any other receiver throws ClassCastException, and INSTANCE is
 * shared.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import kotlin.jvm.internal.PropertyReference1Impl

internal class LocallyAppliedProperty : PropertyReference1Impl(
    KeyableVisualEffectRef::class.java, "locallyApplied", "getLocallyApplied()Z", 0
) {

    override fun get(receiver: Any?): Any? {
        return (receiver as KeyableVisualEffectRef).locallyApplied
    }

    companion object {
        @JvmField
        val INSTANCE = LocallyAppliedProperty()
    }
}
