package app.gl.render

/**
 * Offscreen target: an EGL pbuffer surface of the given size.
 */
data class PbufferTarget(val width: Int, val height: Int) : RenderTarget()
