/*
 * Compiles a vertex shader and a fragment shader, links them into a new program and caches uniform
 * and attribute locations by name. Construction needs a current GL context. A compile failure is
 * logged with the shader's info log and does not throw.
 */
package app.gl.render

import android.opengl.GLES20
import app.net.logWarningLazy
import com.prinovo.gl.ShaderSourceLoader

/**
 * A linked GL program; sources come from "<name>.vert" and "<name>.frag" of the loader.
 */
open class ShaderProgram(vertexSource: String, fragmentSource: String) {
    constructor(sourceLoader: ShaderSourceLoader, name: String) :
        this(sourceLoader.load("$name.vert"), sourceLoader.load("$name.frag"))

    val programId: Int = GLES20.glCreateProgram()
    private val uniforms = mutableMapOf<String, Int>()
    private val attribs = mutableMapOf<String, Int>()

    init {
        val vs = compile(GLES20.GL_VERTEX_SHADER, vertexSource)
        val fs = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        GLES20.glAttachShader(programId, vs)
        GLES20.glAttachShader(programId, fs)
        GLES20.glLinkProgram(programId)
        checkGlError()
        // Deleting the shaders after linking only flags them; GL frees them once no program has
        // them attached.
        GLES20.glDeleteShader(vs)
        GLES20.glDeleteShader(fs)
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) logWarningLazy { "shader compile: ${GLES20.glGetShaderInfoLog(shader)}" }
        return shader
    }

    fun useProgram() = GLES20.glUseProgram(programId)

    fun checkGlError() = GlErrorChecks.checkGlError()

    /**
     * Each name is looked up only once. A name the program lacks caches -1, and GL ignores uniform
     * calls made with that location.
     */
    fun uniform(name: String): Int = uniforms.getOrPut(name) { GLES20.glGetUniformLocation(programId, name) }

    fun attrib(name: String): Int = attribs.getOrPut(name) { GLES20.glGetAttribLocation(programId, name) }
}
