/*
 * Acts as a three-argument function reference to EffectsFragment.onEffectSettingsClick, bound to a
 * receiver. Calling it sends the view, the int and the string on to
 * EffectsFragment.showEffectPanelAtStatic.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

internal class EffectSettingsClickReference(receiver: Any?) : FunctionReferenceImpl(3, receiver, com.prinovo.app.motion.activities.edit.fragments.EffectsFragment::class.java, "onEffectSettingsClick", "onEffectSettingsClick(Landroid/view/View;ILjava/lang/String;)V", 0) , Function3<View,Int,String,Any?> {
    fun onEffectSettingsClick2(p0: View, p1: Int, p2: String) {
        // The receiver must be an EffectsFragment, because any other value, null included, makes
        // this cast throw.
        com.prinovo.app.motion.activities.edit.fragments.EffectsFragment.showEffectPanelAtStatic(
            this.receiver as EffectsFragment, p0, p1, p2)
    }
    override fun invoke(p1: View, p2: Int, p3: String) : Unit {
        onEffectSettingsClick2(p1, p2, p3)
        return Unit
    }
}
