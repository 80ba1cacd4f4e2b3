/*
 * Adds nothing to TexturedGradientProgram; it only passes the loader and the name
 * "tex2d_grad_radial".
 */
package app.gl.render

import com.prinovo.gl.ShaderSourceLoader

class TexturedRadialGradientProgram(sourceLoader: ShaderSourceLoader) : TexturedGradientProgram(sourceLoader, "tex2d_grad_radial")
