/*
 * Uploads a bitmap into a new GL 2D texture on construction and offers it as a GpuResource with no
 * depth or stencil buffer. Construction needs a current GL context and records the texture's bytes
 * with GlResourceTracker. Release deletes the texture once; after that, textureId throws.
 */
package app.gl.render

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import com.prinovo.gl.WrapMode

/**
 * A texture holding the pixels of [bitmap], uploaded on creation.
 */
class BitmapTexture(val bitmap: Bitmap, val wrap: WrapMode, val texUnit: Int) : GpuResource {
    private val texture: Int = GlTextures.generateTexture("bitmap")
    var isLive = true
        private set
    override val textureId: Int get() = if (isLive) texture else throw IllegalStateException()
    override val width: Int = bitmap.width
    override val height: Int = bitmap.height
    override val depthBuffer: Int get() = 0
    override val stencilBuffer: Int get() = 0
    override val byteSize: Int = bitmap.byteCount

    init {
        // texUnit goes to glActiveTexture as it is, so it must be a GL_TEXTURE0-based constant,
        // not a plain index.
        GLES20.glActiveTexture(texUnit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap.glWrap)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap.glWrap)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        GlErrorChecks.checkGlError()
        GlResourceTracker.trackTextureMemory(texture, width, height, byteSize)
    }

    /**
     * A second call does nothing, so the texture is deleted at most once.
     */
    override fun release() {
        if (isLive) {
            isLive = false
            GlTextures.deleteTexture(texture)
        }
    }
}
