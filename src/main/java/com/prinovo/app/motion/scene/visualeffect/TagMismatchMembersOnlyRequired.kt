/*
 * Formats an error on demand saying the effect with this id must carry MembersOnly.
 */
package com.prinovo.app.motion.scene.visualeffect

class TagMismatchMembersOnlyRequired(private val effect: VisualEffect) : () -> String {
    override fun invoke(): String {
        return "Tag mismatch in '${effect.id}': 'MembersOnly' required"
    }
}
