/*
 * Adds nothing to TexturedGradientProgram; it only passes the loader and the name
 * "tex2d_grad_sweep".
 */
package app.gl.render

import com.prinovo.gl.ShaderSourceLoader

class TexturedSweepGradientProgram(sourceLoader: ShaderSourceLoader) : TexturedGradientProgram(sourceLoader, "tex2d_grad_sweep")
