package app.gl.render

/**
 * No target: the context is torn down and nothing is drawn.
 */
object NullRenderTarget : RenderTarget()
