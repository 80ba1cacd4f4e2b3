/*
 * Adds nothing to GradientProgram; it only passes the loader and the name "grad_radial".
 */
package app.gl.render

import com.prinovo.gl.ShaderSourceLoader

class RadialGradientProgram(sourceLoader: ShaderSourceLoader) : GradientProgram(sourceLoader, "grad_radial")
