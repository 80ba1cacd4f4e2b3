/*
 * Builds a message marking exit from releaseFromTextureCacheSync, with the track id and the
 * existing texture's string form.
 */
package com.prinovo.app.motion.scene

import app.gl.render.GlFrame

internal class ReleaseTextureOutLog(val trackId: Long, val existingTexture: GlFrame) : Function0<String> {
    override fun invoke(): String {
        return "releaseFromTextureCacheSync OUT trackId=$trackId existingTexture=${existingTexture}"
    }
}
