/*
 * Builds a VCACHEFRAME message marking exit from updateTextureCache, with the track id and its
 * ptsFrame value.
 */
package com.prinovo.app.motion.scene

internal class TextureCacheOutLog(val trackId: Long, val ptsFrame: Int) : Function0<String> {
    override fun invoke(): String {
        return "VCACHEFRAME: updateTextureCache OUT trackId=$trackId >ptsFrame=$ptsFrame"
    }
}
