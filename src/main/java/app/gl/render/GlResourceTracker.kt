/*
 * Keeps synchronized records of live EGL contexts by tag, of texture tags and byte sizes by id,
 * and of ids marked recycled. logFramebufferState writes their totals to the debug log. GlTextures
 * tags textures when it creates them and untracks them when it deletes them.
 */
package app.gl.render

import android.opengl.EGLContext
import app.net.logDebugTag

/**
 * Book-keeping of live GL contexts and texture memory, for the logs.
 */
object GlResourceTracker {
    private val contexts = mutableMapOf<EGLContext, String>()
    private val textureTags = mutableMapOf<Int, String>()
    private val textureBytes = mutableMapOf<Int, Int>()
    private val recycled = mutableSetOf<Int>()

    @Synchronized fun trackContext(tag: String, context: EGLContext) { contexts[context] = tag }
    @Synchronized fun untrackContext(context: EGLContext) { contexts.remove(context) }
    /**
     * Tagging an id again clears its recycled mark, because GL may hand out a deleted texture name
     * again.
     */
    @Synchronized fun tagTexture(id: Int, tag: String) { textureTags[id] = tag; recycled.remove(id) }
    @Synchronized fun trackTextureMemory(id: Int, width: Int, height: Int, bytes: Int) { textureBytes[id] = bytes }
    @Synchronized fun markTextureRecycled(id: Int) { recycled.add(id) }
    @Synchronized fun untrackTexture(id: Int) { textureTags.remove(id); textureBytes.remove(id); recycled.remove(id) }

    @Synchronized fun logFramebufferState(complete: Boolean) {
        logDebugTag("GlResourceTracker") {
            "framebuffer complete=$complete contexts=${contexts.values} textures=${textureTags.size} " +
                "bytes=${textureBytes.values.sum()} recycled=${recycled.size}"
        }
    }
}
