/*
 * Creates and deletes single GL textures and renderbuffers on the current context, keeping
 * GlResourceTracker's texture records in step. byteSizeOf estimates the memory a spec needs.
 */
package app.gl.render

import android.opengl.GLES20

object GlTextures {
    fun generateTexture(tag: String): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GlErrorChecks.checkGlError()
        GlResourceTracker.tagTexture(ids[0], tag)
        return ids[0]
    }

    fun generateRenderbuffer(): Int {
        val ids = IntArray(1)
        GLES20.glGenRenderbuffers(1, ids, 0)
        GlErrorChecks.checkGlError()
        return ids[0]
    }

    fun deleteTexture(id: Int) {
        GLES20.glDeleteTextures(1, intArrayOf(id), 0)
        GlResourceTracker.untrackTexture(id)
    }

    fun deleteRenderbuffer(id: Int) {
        GLES20.glDeleteRenderbuffers(1, intArrayOf(id), 0)
    }

    /**
     * For example, 1920 × 1080 with a 4-byte-per-pixel format gives 8,294,400 bytes.
     */
    fun byteSizeOf(spec: TextureSpec): Int = spec.width * spec.height * spec.format.bytesPerPixel
}
