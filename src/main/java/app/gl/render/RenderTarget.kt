package app.gl.render

/**
 * Abstracts what will be rendered onto.
 */
sealed class RenderTarget
