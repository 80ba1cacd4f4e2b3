package app.gl.render

/**
 * A GL texture (with optional depth and stencil renderbuffers) that can be drawn into.
 */
interface GpuResource {
    val textureId: Int
    val depthBuffer: Int
    val stencilBuffer: Int
    val width: Int
    val height: Int
    val byteSize: Int
    fun release()
}
