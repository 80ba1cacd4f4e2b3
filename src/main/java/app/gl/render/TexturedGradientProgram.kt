package app.gl.render

import com.prinovo.gl.ShaderSourceLoader

/**
 * Gradient applied over a texture; the subclass names the shader.
 */
open class TexturedGradientProgram(sourceLoader: ShaderSourceLoader, name: String) : ShaderProgram(sourceLoader, name)
