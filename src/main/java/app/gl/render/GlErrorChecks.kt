/*
 * Turns the oldest pending GL error flag into an OpenGLException that carries its hex code.
 */
package app.gl.render

import android.opengl.GLES20
import com.prinovo.gl.OpenGLException

object GlErrorChecks {
    fun checkGlError() {
        val err = GLES20.glGetError()
        if (err != GLES20.GL_NO_ERROR) throw OpenGLException("GL error 0x${Integer.toHexString(err)}")
    }
}
