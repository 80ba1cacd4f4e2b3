/*
 * Builds a message marking entry into releaseFromTextureCacheSync for one track id.
 */
package com.prinovo.app.motion.scene

internal class ReleaseTextureInLog(val trackId: Long) : Function0<String> {
    override fun invoke(): String {
        return "releaseFromTextureCacheSync IN trackId=$trackId"
    }
}
