/*
 * Formats an error on demand saying this effect id must carry Raster.
 */
package com.prinovo.app.motion.scene.visualeffect

class TagMismatchRasterRequired(private val effect: VisualEffect) : () -> String {
    override fun invoke(): String {
        return "Tag mismatch in '${effect.id}': 'Raster' required"
    }
}
