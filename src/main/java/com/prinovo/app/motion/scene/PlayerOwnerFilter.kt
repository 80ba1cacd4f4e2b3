/*
 * Predicate over weak references that returns true when the referent has been cleared or is the
 * same as the given player.
 */
package com.prinovo.app.motion.scene

import java.lang.ref.WeakReference

internal class PlayerOwnerFilter(val player: ScenePlayer) : Function1<WeakReference<ScenePlayer>, Boolean> {
    override fun invoke(it: WeakReference<ScenePlayer>): Boolean {
        val referent = it.get()
        // A cleared reference, where get() returns null, matches too, so stale entries pass along
        // with the player's own.
        return referent == null || referent == player
    }
}
