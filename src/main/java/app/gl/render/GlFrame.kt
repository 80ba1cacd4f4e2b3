/*
 * Attaches a decoder's SurfaceTexture to a newly generated external OES texture on the current GL
 * context, so its frames can be sampled. updateTexImage latches the newest frame and
 * timestampNanos gives that frame's time. release detaches the SurfaceTexture and deletes the
 * texture only once, on the context that owns it.
 */
package app.gl.render

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20

/**
 * An external (OES) texture that a decoder's [surfaceTexture] streams its frames into.
 */
class GlFrame(val surfaceTexture: SurfaceTexture, var width: Int, var height: Int, val rotation: Int) {
    val textureId: Int = GlTextures.generateTexture("surfaceTexture")
    var isLive = true
        private set

    init {
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // Attaching throws if the SurfaceTexture is still attached to another context.
        surfaceTexture.attachToGLContext(textureId)
    }

    /** Latches the newest decoded frame into the texture. */
    fun updateTexImage() = surfaceTexture.updateTexImage()

    val timestampNanos: Long get() = surfaceTexture.timestamp

    fun release() {
        if (isLive) {
            isLive = false
            surfaceTexture.detachFromGLContext()
            GlTextures.deleteTexture(textureId)
        }
    }

    override fun toString() = "GlFrame(tex=$textureId ${width}x$height rot=$rotation live=$isLive)"
}
