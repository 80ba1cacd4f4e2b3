/*
 * Wraps an existing texture name as a GpuResource with no depth or stencil buffer and takes
 * ownership of it. release deletes the texture once, and textureId throws afterwards.
 */
package app.gl.render

import com.prinovo.gl.PixelFormat

/**
 * A texture with no depth or stencil buffer; deleted on release.
 */
class PlainTexture(
    private val texture: Int,
    override val width: Int,
    override val height: Int,
    val format: PixelFormat
) : GpuResource {
    var isLive = true
        private set
    override val textureId: Int get() = if (isLive) texture else throw IllegalStateException()
    override val depthBuffer: Int get() = 0
    override val stencilBuffer: Int get() = 0
    /**
     * Estimated from the format, for example 100 × 50 at 4 bytes per pixel is 20,000.
     */
    override val byteSize: Int = width * height * format.bytesPerPixel

    override fun release() {
        if (isLive) {
            isLive = false
            GlTextures.deleteTexture(texture)
        }
    }
}
