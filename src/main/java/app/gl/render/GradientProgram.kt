package app.gl.render

import com.prinovo.gl.ShaderSourceLoader

/**
 * Gradient fill; the subclass names the shader.
 */
open class GradientProgram(sourceLoader: ShaderSourceLoader, name: String) : ShaderProgram(sourceLoader, name)
