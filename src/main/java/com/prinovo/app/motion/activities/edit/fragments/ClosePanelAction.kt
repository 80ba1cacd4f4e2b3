/*
 * Bound function reference whose invoke casts the stored target to Track and returns its
 * closePanel result, so a non-Track target throws on call.
 */
package com.prinovo.app.motion.activities.edit.fragments

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClosePanelAction(target: Any?) : FunctionReferenceImpl(0, target, Track::class.java, "closePanel", "closePanel()Z", 0), Function0<Any?> {
    override fun invoke(): Boolean {
        return (receiver as com.prinovo.app.motion.activities.edit.fragments.Track).closePanel()
    }
}
