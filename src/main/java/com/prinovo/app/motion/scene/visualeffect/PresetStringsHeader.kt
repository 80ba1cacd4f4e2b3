/*
 * Supplies the fixed heading text "Preset Strings" whenever it is called.
 */
package com.prinovo.app.motion.scene.visualeffect

object PresetStringsHeader : () -> String {
    override fun invoke(): String {
        return "Preset Strings"
    }
}
