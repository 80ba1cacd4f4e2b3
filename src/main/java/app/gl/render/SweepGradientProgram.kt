/*
 * Adds nothing to GradientProgram; it only passes the loader and the name "grad_sweep".
 */
package app.gl.render

import com.prinovo.gl.ShaderSourceLoader

class SweepGradientProgram(sourceLoader: ShaderSourceLoader) : GradientProgram(sourceLoader, "grad_sweep")
