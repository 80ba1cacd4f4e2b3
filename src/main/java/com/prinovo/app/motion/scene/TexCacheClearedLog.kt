/*
 * Builds a message, prefixed with the player's contextTag, saying all texture caches were removed.
 */
package com.prinovo.app.motion.scene

internal class TexCacheClearedLog(val player: ScenePlayer) : Function0<String> {
    override fun invoke(): String {
        return "[${player.contextTag}] clearTexCaches:Removed all"
    }
}
