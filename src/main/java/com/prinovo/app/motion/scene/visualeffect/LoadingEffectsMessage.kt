/*
 * Supplies a fixed loading message; the text ends with a trailing space.
 */
package com.prinovo.app.motion.scene.visualeffect

object LoadingEffectsMessage : () -> String {
    override fun invoke(): String {
        return "Loading visual effects "
    }
}
