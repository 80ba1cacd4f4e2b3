/*
 * Wraps a texture id and its depth and stencil renderbuffer ids, together with the spec it was
 * made from. release() hands the object to the onRecycle callback and marks it not live.
 * unRecycle() makes it live again, but only if destroy() has never run. destroy() deletes the GL
 * objects. The id getters throw IllegalStateException while the texture is not live.
 */
package app.gl.render

import app.net.logDebug
import com.prinovo.gl.PixelFormat

/**
 * Similar to texture, but allows to be recycled for future reuse and has TextureSpec attached
 */
class RecyclableTexture(
     private val texture: Int,
     private val depth: Int,
    /** Often same as depth buffer */
     private val stencil: Int,
    /** Spec used to create this texture */
    val textureSpec: TextureSpec,
    private val onRecycle: (RecyclableTexture) -> Unit): GpuResource
{
    override val depthBuffer: Int
        get() = if (isLive) depth else throw IllegalStateException()

    override val stencilBuffer: Int
        get() = if (isLive) stencil else throw IllegalStateException()

    // Fixed at construction from the spec, for example a 256x256 spec with 4 bytes per pixel gives
    // 262144.
    override val byteSize: Int = width * height * format.bytesPerPixel

    /** True if texture is currently used. */
    var isLive: Boolean = true
        private set

    private var destroyed = false

    override val textureId: Int
        get() = if(isLive)   texture else throw IllegalStateException()

    fun destroy() {
        // A texture that is not live, such as one already released, is not deleted, so repeated
        // calls do nothing.
        if(isLive) {

            logDebug { "Destroy Texture" }
            isLive = false
            destroyed = true
            GlTextures.deleteTexture(texture)
            if(depth != 0)
                GlTextures.deleteRenderbuffer(depth)
            // When the stencil shares the depth renderbuffer, this check keeps it from being
            // deleted a second time.
            if(stencil != 0 && stencil != depth)
                GlTextures.deleteRenderbuffer(stencil)
        }
    }

    val format: PixelFormat
        get() = textureSpec.format

    override val width: Int
        get() = textureSpec.width
    override val height: Int
        get() = textureSpec.height

    fun unRecycle() {
        check(!destroyed)
        logDebug { "UnRecycle Texture" }
        isLive = true
    }

    override fun release() {
        if(isLive) {
            logDebug { "Recycle Texture"}
            // The callback runs before isLive is cleared, so the callback can still read the ids.
            onRecycle(this)
            isLive = false
        }
    }


}
