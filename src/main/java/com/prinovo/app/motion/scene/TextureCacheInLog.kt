/*
 * Builds a message marking entry into updateTextureCache for one track id.
 */
package com.prinovo.app.motion.scene

internal class TextureCacheInLog(val trackId: Long) : Function0<String> {
    override fun invoke(): String {
        return "updateTextureCache IN trackId=$trackId"
    }
}
