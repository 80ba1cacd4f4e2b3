/*
 * Formats an error on demand saying this effect id must not carry Text.
 */
package com.prinovo.app.motion.scene.visualeffect

class TagMismatchTextProhibited(private val effect: VisualEffect) : () -> String {
    override fun invoke(): String {
        return "Tag mismatch in '${effect.id}': 'Text' prohibited"
    }
}
