/*
 * Supplies the fixed text "All presets" whenever it is called.
 */
package com.prinovo.app.motion.scene.visualeffect

object AllPresetsLabel : () -> String {
    override fun invoke(): String {
        return "All presets"
    }
}
