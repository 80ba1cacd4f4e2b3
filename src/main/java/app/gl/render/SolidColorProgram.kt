/*
 * Draws geometry in one solid color. It binds the program, sets the color uniform and the 4x4
 * transform uniform (identity by default), then draws using the position attribute, checking for
 * GL errors after each step.
 */
package app.gl.render

import android.opengl.GLES20
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.gl.ShaderSourceLoader

class SolidColorProgram(sourceLoader: ShaderSourceLoader) : ShaderProgram(sourceLoader, "solid") {


    fun render(geometry: Geometry, color: SolidColor, transform: FloatArray = identityMatrix)  {
        useProgram()
        checkGlError()

        GLES20.glUniform4f(uniform("color"), color.r, color.g, color.b, color.a)
        checkGlError()

        GLES20.glUniformMatrix4fv(uniform("transform"), 1, false, transform, 0)
        checkGlError()

        geometry.draw(attrib("position"))
        checkGlError()
    }
}
