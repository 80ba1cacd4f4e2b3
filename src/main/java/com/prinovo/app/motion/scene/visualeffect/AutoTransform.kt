/*
 * Resolves a keyable reference to its effect by id; throws NullPointerException if
 * visualEffectById finds none.
 */
package com.prinovo.app.motion.scene.visualeffect

object AutoTransform : (KeyableVisualEffectRef) -> VisualEffect {
    override fun invoke(ref: KeyableVisualEffectRef): VisualEffect {
        return visualEffectById(ref.id)!!
    }
}
