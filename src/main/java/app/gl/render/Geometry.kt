/*
 * Pairs a vertex buffer with a primitive mode and draws it in one call, feeding the floats as a
 * client-side array to a single position attribute. The matching program must already be in use.
 */
package app.gl.render

import android.opengl.GLES20

/**
 * Vertices drawn with one glDrawArrays call in [mode].
 */
class Geometry(private val vertices: VertexBuffer, private val mode: Int = GLES20.GL_TRIANGLE_STRIP) {
    fun vertexBuffer() = vertices

    fun draw(positionAttrib: Int) {
        GLES20.glEnableVertexAttribArray(positionAttrib)
        GLES20.glVertexAttribPointer(positionAttrib, vertices.componentsPerVertex(), GLES20.GL_FLOAT, false, 0, vertices.toFloatBuffer())
        GLES20.glDrawArrays(mode, 0, vertices.vertexCount())
        GLES20.glDisableVertexAttribArray(positionAttrib)
    }
}
