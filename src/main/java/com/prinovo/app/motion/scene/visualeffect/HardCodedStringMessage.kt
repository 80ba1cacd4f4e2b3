/*
 * Formats a warning on demand, naming an effect by id and quoting the given text.
 */
package com.prinovo.app.motion.scene.visualeffect

class HardCodedStringMessage(
    private val effect: VisualEffect,
    private val text: String
) : () -> String {
    override fun invoke(): String {
        return "Effect has hard-coded string: '${effect.id}' / '${text}'"
    }
}
